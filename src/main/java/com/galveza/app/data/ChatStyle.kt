package com.galveza.app.data

// ═══════════════════════════════════════════════════════════════════════════════
//  ESTILO CHAT — Personalización de fondo y burbujas
// ═══════════════════════════════════════════════════════════════════════════════
data class ChatStyle(
    val bgPreset: String = "obsidian",      // preset de fondo
    val bgImageUri: String? = null,         // Uri de imagen de fondo
    val bgDim: Float = 0.45f,               // oscuridad del overlay
    val bubbleAlpha: Float = 0.92f,         // opacidad de burbuja
    val myBubbleHex: Long = 0xFF7C2AE8L,    // burbuja mía
    val otherBubbleHex: Long = 0xFF1A1432L, // burbuja del otro lado
    val fontSizeSp: Float = 15.5f
)
