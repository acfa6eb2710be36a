package com.galveza.app.data

// Elemento de la bandeja de entrada del inbox
data class ConversationItem(
    val usuario: ChatPeer,
    val ultimo: DirectMessage?,
    val noLeidos: Int = 0,
    val rachaDias: Int = 0,
    val rachaEnRiesgo: Boolean = false
)
