/*
 * Fetches a group's members by id and passes them to cb.
 */
package com.galveza.app

import com.galveza.app.data.GroupMember
import com.galveza.app.data.XtreamApi

suspend fun loadGroupMembers(cb: (List<GroupMember>) -> Unit, api: XtreamApi, gid: Int) {
    val members = api.getGroupMembers(gid)
    cb(members)
}
