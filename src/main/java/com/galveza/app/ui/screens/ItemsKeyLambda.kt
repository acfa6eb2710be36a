/*
 * Adapts an item-based key function to index lookup over the captured list, where an index outside
 * the list's bounds throws.
 */
package com.galveza.app.ui.screens

// Maps a list index to the key of the item at that index.
internal class ItemsKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
