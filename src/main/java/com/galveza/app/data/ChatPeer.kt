package com.galveza.app.data

// Representa a un participante en la lista de conversaciones (DM o Grupo)
data class ChatPeer(
    val id: String,
    val username: String,
    val avatar: String,
    val rol: String = "",
    val isCreator: Boolean = false,
    val isOnline: Boolean = false,
    val isGroup: Boolean = false,
    val groupId: Int? = null,
    val memberCount: Int = 0,
    // Número de teléfono
    val phoneNumber: String? = null,
    // Racha de días de conversación
    val rachaDias: Int = 0,
    val rachaEnRiesgo: Boolean = false
)
