/*
 * Small text helpers shared by the screens: media URL resolution against the server, byte sizes
 * for people, and counting a message made only of emojis.
 */
package com.galveza.app.data

import java.util.Locale

/**
 * Turns a stored media path into a loadable URL: blank gives "", full URLs (any scheme, e.g.
 * https:, content:, data:) stay as they are, and a server path gets XtreamApi.BASE_URL in front,
 * so "/uploads/a.jpg" becomes BASE_URL + "/uploads/a.jpg". Declared as a value of extension
 * function type so it serves both call forms, resolveMediaUrl(url) and url.resolveMediaUrl().
 */
val resolveMediaUrl: String?.() -> String = {
    val u = this?.trim().orEmpty()
    when {
        u.isEmpty() -> ""
        u.contains("://") || u.startsWith("data:") || u.startsWith("content:") -> u
        u.startsWith("//") -> "https:$u"
        else -> XtreamApi.BASE_URL + (if (u.startsWith("/")) u else "/$u")
    }
}

// 1024-based units with one decimal above bytes: 512 → "512 B", 1536 → "1.5 KB", 5242880 → "5.0 MB".
fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "${bytes.coerceAtLeast(0)} B"
    var v = bytes.toDouble()
    var unit = 0
    while (v >= 1024 && unit < 4) { v /= 1024; unit++ }
    return String.format(Locale.US, "%.1f %s", v, listOf("B", "KB", "MB", "GB", "TB")[unit])
}

/**
 * Counts the emojis in a text made only of emojis (spaces ignored); any other character gives 0,
 * and so does a blank text. A flag, a skin-tone or ZWJ sequence such as 👨‍👩‍👧 or a keycap counts
 * as one.
 */
fun countPureEmojis(text: String): Int {
    var count = 0
    var i = 0
    var joinNext = false
    var regional = 0
    while (i < text.length) {
        val cp = text.codePointAt(i)
        i += Character.charCount(cp)
        when {
            Character.isWhitespace(cp) -> { joinNext = false; regional = 0 }
            cp == 0x200D -> joinNext = true
            cp == 0xFE0F || cp == 0x20E3 || cp in 0x1F3FB..0x1F3FF || cp in 0xE0020..0xE007F -> {}
            cp in 0x1F1E6..0x1F1FF -> { if (regional++ % 2 == 0) count++ }
            isEmoji(cp) || (isKeycapBase(cp) && i < text.length && text.codePointAt(i).let { it == 0xFE0F || it == 0x20E3 }) ->
                { if (!joinNext) count++; joinNext = false; regional = 0 }
            else -> return 0
        }
    }
    return count
}

private fun isKeycapBase(cp: Int) = cp == 0x23 || cp == 0x2A || cp in 0x30..0x39

private fun isEmoji(cp: Int): Boolean =
    cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF || cp in 0x2300..0x23FF || cp in 0x2B00..0x2BFF ||
        cp in 0x2190..0x21FF || cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049 || cp == 0x2122 ||
        cp == 0x2139 || cp in 0x3030..0x303D || cp == 0x3297 || cp == 0x3299
