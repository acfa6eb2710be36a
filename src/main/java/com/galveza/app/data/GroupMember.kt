/*
 * One member of a group chat: user id, name, avatar, role ("member" unless the server says
 * otherwise) and online flag.
 */
package com.galveza.app.data

data class GroupMember(
    val userId: String,
    val username: String,
    val avatar: String = "",
    val role: String = "member",
    val isOnline: Boolean = false,
)
