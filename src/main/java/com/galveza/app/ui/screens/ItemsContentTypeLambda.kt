/*
 * Turns an item-based content-type function into an index-based one over the captured list.
 */
package com.galveza.app.ui.screens

// Maps a list index to the content type of the item at that index.
internal class ItemsContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * A null from contentType passes through unchanged, and an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
