/*
 * Searches users by q through the API and hands the resulting list to cb.
 */
package com.galveza.app

import com.galveza.app.data.SearchUserItem
import com.galveza.app.data.XtreamApi

suspend fun searchUsersAndDeliver(
    cb: (List<SearchUserItem>) -> Unit,
    api: XtreamApi,
    q: String
) {
    cb(api.searchUsers(q))
}
