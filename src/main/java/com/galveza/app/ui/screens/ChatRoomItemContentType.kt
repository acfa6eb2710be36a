/*
 * Turns a per-item content-type function into an index lookup over one list.
 */
package com.galveza.app.ui.screens

/**
 * Maps a list index to the content type of the item at that index.
 */
class ChatRoomItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws rather than returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
