/*
 * One chat message as XtreamApi.parseMessage reads it: sender and receiver ids, text, optional
 * photo and sticker fields (null when absent), the view-once flags, time and delivery state, and
 * for group messages the sender's name and avatar.
 */
package com.galveza.app.data

data class DirectMessage(
    val id: Long,
    val remitenteId: String,
    val destinatarioId: String = "",
    val contenido: String = "",
    val imageUrl: String? = null,
    val stickerUrl: String? = null,
    val stickerName: String? = null,
    val stickerSoundUrl: String? = null,
    val viewOnce: Boolean = false,
    val viewOnceOpened: Boolean = false,
    val fecha: String = "",
    val leido: Boolean = false,
    val entregado: Boolean = false,
    val isSystem: Boolean = false,
    val senderUsername: String? = null,
    val senderAvatar: String? = null,
)
