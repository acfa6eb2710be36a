/*
 * Stand-in for the app's backend (not the real service): the in-memory records that StubServer
 * keeps, written from what data/XtreamApi sends and reads. Tests seed and inspect them directly.
 */
package com.galveza.stubs

/** An account; provider is "phone", "discord" or "patreon", providerLogin the sign-in service's name. */
class User(val id: String, var username: String, var phone: String? = null) {
    var displayName = username
    var bio = ""
    var avatar = ""
    var rol = "miembro"
    var isCreator = false
    var provider = "phone"
    var providerLogin = ""
    var phoneVerified = phone != null
    var phoneDiscoverable = true
    var showOnline = true
    var allowFriendRequests = true
    var visibility = "publico"
    var xbytes = 0L
    var subscription = "No suscrito"
    /** Epoch millis of the last presence ping; online means a ping in the last minute. */
    var lastSeen = 0L
    val friends = mutableSetOf<String>()
}

/** A chat message; to is a user id or "group:<id>". The sets hold user ids. */
class Message(
    val id: Long, val from: String, val to: String, val text: String, val imageUrl: String?,
    val viewOnce: Boolean, val sticker: Sticker?, val at: Long, val system: Boolean = false,
) {
    val readBy = mutableSetOf<String>()
    val deliveredTo = mutableSetOf<String>()
    val openedBy = mutableSetOf<String>()
    val hiddenFor = mutableSetOf<String>()
    var deletedForAll = false
}

/** imagePath / soundPath are paths on the stub ("/uploads/…"); ownerId null marks a default sticker. */
class Sticker(val id: Long, val name: String, val imagePath: String, val soundPath: String?, val ownerId: String?)

class Story(
    val id: Long, val userId: String, val mediaType: String, val mediaUrl: String?,
    val caption: String, val bgStyle: String, val at: Long,
) {
    val viewers = mutableSetOf<String>()
    /** user id → emoji */
    val reactions = mutableMapOf<String, String>()
}

class Group(val id: Int, var name: String, val members: MutableList<String>) {
    var avatar = ""
    val admins = mutableSetOf<String>()
}

data class FriendRequest(val from: String, val to: String)

data class Report(val reporterId: String, val targetType: String, val targetId: String, val targetUsername: String, val reason: String)

class Upload(val bytes: ByteArray, val contentType: String)
