/*
 * Holds a stateless palette of Compose Color constants grouped into backgrounds, accents and text,
 * which other code reads as object properties without setup.
 */
package com.galveza.app.ui.theme

import androidx.compose.ui.graphics.Color

object XtreamColors {
    // ── Backgrounds ──────────────────────────────────────
    val BgRoot         = Color(0xFF070312)
    /**
     * Each literal is packed ARGB, with the top byte as alpha, so a leading FF means fully opaque.
     */
    val BgSurface      = Color(0xFF0E0721)
    val BgHeader       = Color(0xFF13092B)
    val BgCard         = Color(0xFF170D33)
    val BgCardElevated = Color(0xFF1E1342)
    /**
     * Unlike the opaque entries, its 1F alpha byte lets the colour underneath show through.
     */
    val BorderSubtle   = Color(0x1FFFFFFF)   // white 12 %

    // ── Brand Accents ────────────────────────────────────
    val PurplePrimary      = Color(0xFF8B2CF5)
    val PurpleBright       = Color(0xFFC084FC)
    val FuchsiaAccent      = Color(0xFFD946EF)   // fuchsia‑500
    val CyanAccent         = Color(0xFF22D3EE)   // cyan‑400
    val EmeraldOnline      = Color(0xFF34D399)
    val DiscordBlurple     = Color(0xFF5865F2)
    val VerifiedBlue       = Color(0xFF38BDF8)
    val RoseDanger         = Color(0xFFF43F5E)

    // ── Text ─────────────────────────────────────────────
    val TextPrimary        = Color(0xFFFFFFFF)
    val TextSecondary      = Color(0xFFB4A9CE)
    val TextMuted          = Color(0xFF7B7099)

}
