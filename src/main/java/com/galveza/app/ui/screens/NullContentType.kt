/*
 * Stateless singleton that ignores its argument, so one instance serves every caller.
 */
package com.galveza.app.ui.screens

/** Default content type: every item gets null. */
private object NullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
