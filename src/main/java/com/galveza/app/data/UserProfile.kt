/*
 * Holds one user's profile and privacy settings as immutable values, where only id and username
 * must be given and displayName copies username when it is omitted.
 */
package com.galveza.app.data

data class UserProfile(
    val id:              String,
    val username:        String,
    val displayName:     String = username,
    val bio:             String = "",
    val avatar:          String = "",
    val rol:             String = "miembro",
    val isCreator:       Boolean = false,
    val phoneNumber:     String? = null,
    val phoneVerified:   Boolean = false,
    val phoneDiscoverable: Boolean = true,
    val showOnlineStatus: Boolean = true,
    val allowFriendRequests: Boolean = true,
    val profileVisibility: String = "publico",
    val xbytes:          Long = 0,
    val susEstado:       String = "No suscrito",
)
