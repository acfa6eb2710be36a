/*
 * Singleton function that ignores its argument and returns null for any input.
 */
package com.galveza.app.ui.screens

private object NoItemKeyAlt : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
