/*
 * Fetches the friend-request pair and passes its first and second lists separately to cb.
 */
package com.galveza.app

import com.galveza.app.data.SearchUserItem
import com.galveza.app.data.XtreamApi

suspend fun deliverFriendRequests(
    api: XtreamApi,
    cb: (List<SearchUserItem>, List<SearchUserItem>) -> Unit
) {
    val r = api.getFriendRequests()
    cb(r.first, r.second)
}
