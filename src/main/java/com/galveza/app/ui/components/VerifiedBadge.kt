/*
 * Small shared UI pieces: the blue check shown next to creator names, and the short time label
 * used by chat rows, message bubbles and story cards.
 */
package com.galveza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.galveza.app.ui.theme.XtreamColors
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

// Blue circle with a white check, drawn at the given diameter.
@Composable
fun VerifiedBadge(size: Dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(XtreamColors.VerifiedBlue),
        contentAlignment = Alignment.Center
    ) {
        Text("✓", color = XtreamColors.TextPrimary, fontSize = (size.value * 0.62f).sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Turns a server timestamp into a short label in the device's zone: "14:05" for today, "Ayer"
 * for yesterday, "03/05" earlier this year and "03/05/23" for older dates. ISO instants with an
 * offset, zone-less "2024-05-03 14:05:00" / "2024-05-03T14:05" (taken as local time) and epoch
 * seconds or milliseconds are accepted; blank gives "" and anything unreadable comes back as is.
 */
fun formatChatTime(raw: String, now: ZonedDateTime = ZonedDateTime.now()): String {
    val s = raw.trim()
    if (s.isEmpty()) return ""
    val zone: ZoneId = now.zone
    val time = runCatching {
        when {
            s.all { it.isDigit() } -> s.toLong().let { if (it > 100_000_000_000L) Instant.ofEpochMilli(it) else Instant.ofEpochSecond(it) }.atZone(zone)
            else -> runCatching { OffsetDateTime.parse(s.replace(' ', 'T')).atZoneSameInstant(zone) }
                .getOrElse { LocalDateTime.parse(s.replace(' ', 'T')).atZone(zone) }
        }
    }.getOrNull() ?: return raw
    val today: LocalDate = now.toLocalDate()
    val day = time.toLocalDate()
    return when {
        day == today -> "%02d:%02d".format(time.hour, time.minute)
        day == today.minusDays(1) -> "Ayer"
        day.year == today.year -> "%02d/%02d".format(day.dayOfMonth, day.monthValue)
        else -> "%02d/%02d/%02d".format(day.dayOfMonth, day.monthValue, day.year % 100)
    }
}
