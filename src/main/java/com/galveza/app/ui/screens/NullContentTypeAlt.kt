/*
 * Singleton function that ignores its argument and returns null for any input.
 */
package com.galveza.app.ui.screens

private object NullContentTypeAlt : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
