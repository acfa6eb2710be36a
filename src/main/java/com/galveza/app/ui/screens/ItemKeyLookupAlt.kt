/*
 * Resolves an index to its item, then applies the key function.
 */
package com.galveza.app.ui.screens

private class ItemKeyLookupAlt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
