/*
 * Adapts an item-based key function to index-based callers; an out-of-range index throws.
 */
package com.galveza.app.ui.screens

/** Maps a list index to the key of the item at that index. */
private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
