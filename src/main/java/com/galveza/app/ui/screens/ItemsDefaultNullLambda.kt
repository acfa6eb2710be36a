/*
 * Singleton function object, so one shared instance serves every caller needing this default.
 */
package com.galveza.app.ui.screens

// Default content type for list items: every item gets no content type.
internal object ItemsDefaultNullLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
