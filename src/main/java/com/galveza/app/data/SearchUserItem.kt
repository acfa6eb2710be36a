/*
 * One user from a search or a friend-request list: id, shown name, avatar and the creator and
 * online flags.
 */
package com.galveza.app.data

data class SearchUserItem(
    val id: String,
    val username: String,
    val avatar: String = "",
    val isCreator: Boolean = false,
    val isOnline: Boolean = false,
)
