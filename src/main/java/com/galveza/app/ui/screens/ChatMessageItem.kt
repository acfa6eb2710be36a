/*
 * Renders one chat message as a Compose row. System messages become a centered pill and return
 * early. Other messages become a bubble that sits on the right when the sender id matches the
 * current user and on the left otherwise. Inside the bubble the content is stacked in a fixed
 * order: the group sender name, the view-once card, an inline photo, a sticker with an optional
 * sound button, the text, and then a time and tick row. The composable holds no state of its own,
 * so every tap and long press is handed to a caller callback, and playingSoundUrl is only read to
 * highlight the sticker that is playing.
 */
package com.galveza.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.galveza.app.data.ChatPeer
import com.galveza.app.data.ChatStyle
import com.galveza.app.data.DirectMessage
import com.galveza.app.data.UserProfile
import com.galveza.app.data.countPureEmojis
import com.galveza.app.data.resolveMediaUrl
import com.galveza.app.ui.components.formatChatTime
import com.galveza.app.ui.theme.XtreamColors

/**
 * Every visual choice comes from m, user, peer and chatStyle. The opt-in is needed for
 * combinedClickable, which gives the bubble its long press.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatMessageItem(
    m: DirectMessage, user: UserProfile, peer: ChatPeer, chatStyle: ChatStyle,
    onZoomImage: (String) -> Unit, onDeleteMessage: (DirectMessage) -> Unit,
    onOpenViewOnce: (DirectMessage) -> Unit, onPlaySound: (String) -> Unit,
    playingSoundUrl: String?
) {
    // Mensajes de sistema: se muestran centrados.
    if (m.isSystem) {
        // System messages skip the ownership, bubble and tick logic completely, so they never get
        // the long-press delete.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(
                m.contenido,
                color = XtreamColors.TextSecondary, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.08f))
                    .padding(horizontal = 12.dp, vertical = 5.dp)
            )
        }
        return
    }
    // Ownership is decided only by comparing ids. It drives the alignment, the corner tail, the
    // bubble color and whether ticks are shown.
    val mine = m.remitenteId == user.id
    // Solo se cuentan emojis en mensajes sin imagen, sticker ni foto de una vista.
    val emojiCount = if (m.imageUrl == null && m.stickerUrl == null && !m.viewOnce) countPureEmojis(m.contenido) else 0
    // emojiCount is forced to 0 when any image, sticker or view-once flag is set, so a photo with
    // a single emoji caption still renders as normal text.
    val isOnlyEmoji = emojiCount > 0
    val isStickerOnly = m.stickerUrl != null && m.contenido.isBlank()
    // Jumbo messages lose the bubble background and their padding shrinks from 13/9 dp to 4/2 dp,
    // so the large content floats on its own. A sticker with a non-blank caption is not jumbo and
    // keeps its bubble.
    val isJumbo = isOnlyEmoji || isStickerOnly
    // Both bubble colors apply the same chatStyle.bubbleAlpha on top of their hex values.
    val myBubbleColor = Color(chatStyle.myBubbleHex).copy(alpha = chatStyle.bubbleAlpha)
    val otherBubbleColor = Color(chatStyle.otherBubbleHex).copy(alpha = chatStyle.bubbleAlpha)

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The bubble is capped at 300 dp wide. The bottom corner on the sender's side is 6 dp
        // instead of 20 dp, which forms a tail: bottomEnd for your own messages, bottomStart for
        // others. combinedClickable requires an onClick, so an empty one is passed and only the
        // long press does anything.
        Column(
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(
                    RoundedCornerShape(
                        topStart = 20.dp,
                        topEnd = 20.dp,
                        bottomStart = if (mine) 20.dp else 6.dp,
                        bottomEnd = if (mine) 6.dp else 20.dp
                    )
                )
                .background(if (isJumbo) Color.Transparent else (if (mine) myBubbleColor else otherBubbleColor))
                .combinedClickable(
                    onLongClick = { onDeleteMessage(m) },
                    onClick = { }
                )
                .padding(horizontal = if (isJumbo) 4.dp else 13.dp, vertical = if (isJumbo) 2.dp else 9.dp)
        ) {
            // Remitente en grupo (sin duplicar "tu").
            // The sender name is shown only in group chats, only on other people's messages, and
            // only when it is non-blank.
            if (peer.isGroup && !mine) {
                if (!m.senderUsername.isNullOrBlank()) {
                    Text(
                        m.senderUsername,
                        color = XtreamColors.CyanAccent, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(bottom = 3.dp)
                    )
                }
            }

            // The card stays clickable only while m.viewOnceOpened is false, so onOpenViewOnce
            // cannot fire for an opened photo. The card also switches from a cyan fill and border
            // to muted white.
            if (m.viewOnce) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (m.viewOnceOpened) Color.White.copy(alpha = 0.08f) else XtreamColors.CyanAccent.copy(alpha = 0.18f))
                        .border(1.dp, if (m.viewOnceOpened) Color.White.copy(alpha = 0.15f) else XtreamColors.CyanAccent.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
                        .clickable(enabled = !m.viewOnceOpened) { onOpenViewOnce(m) }
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .clip(CircleShape)
                            .background(if (m.viewOnceOpened) Color.Gray else XtreamColors.CyanAccent),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(if (m.viewOnceOpened) "⊘" else "1", color = Color(0xFF04131B), fontWeight = FontWeight.Black, fontSize = 14.sp)
                    }
                    Column {
                        // The label checks opened first and then ownership. Opened and mine gives
                        // "seen", opened and not mine gives "expired", unopened and mine gives the
                        // one-time label, and unopened and not mine gives the tap prompt.
                        Text(
                            when {
                                m.viewOnceOpened && mine -> "Foto vista ✓"
                                m.viewOnceOpened -> "Foto abierta (expiró)"
                                mine -> "Foto de 1 sola vista"
                                else -> "Foto • Toca para ver 1 vez"
                            },
                            color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 13.5.sp
                        )
                        // The disappearing hint appears only for the recipient of an unopened
                        // photo.
                        if (!m.viewOnceOpened && !mine) Text("Desaparece al cerrarla", color = XtreamColors.CyanAccent, fontSize = 11.sp)
                    }
                }
            }

            // Inline photos are suppressed for view-once messages, so that image is reachable only
            // through onOpenViewOnce.
            if (!m.viewOnce) {
                // A blank URL is treated the same as null. The image loads from the resolved URL,
                // but onZoomImage receives the raw, unresolved value.
                m.imageUrl?.takeIf { it.isNotBlank() }?.let { rawUrl ->
                    AsyncImage(
                        model = resolveMediaUrl(rawUrl),
                        contentDescription = "Foto",
                        modifier = Modifier
                            .padding(bottom = 4.dp)
                            .sizeIn(maxWidth = 240.dp, maxHeight = 280.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.Black.copy(alpha = 0.35f))
                            .clickable { onZoomImage(rawUrl) },
                        contentScale = ContentScale.Crop
                    )
                }
            }

            // Unlike the photo, the sticker is not gated by viewOnce. It is drawn at a fixed 148
            // dp with Fit, so it is never cropped.
            m.stickerUrl?.takeIf { it.isNotBlank() }?.let { stickerUrl ->
                // Sticker se muestra original/grande sin blur.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    AsyncImage(
                        model = resolveMediaUrl(stickerUrl),
                        contentDescription = m.stickerName ?: "Sticker",
                        modifier = Modifier
                            .size(148.dp)
                            .clickable(enabled = !m.stickerSoundUrl.isNullOrBlank()) {
                                // The sticker image can be clicked only when it has a non-blank
                                // sound URL, and tapping it plays the same sound as the button
                                // below.
                                m.stickerSoundUrl?.takeIf { it.isNotBlank() }?.let { soundUrl ->
                                    onPlaySound(soundUrl)
                                }
                            },
                        contentScale = ContentScale.Fit
                    )
                    // Boton explicito para reproducir el sonido con tap
                    m.stickerSoundUrl?.takeIf { it.isNotBlank() }?.let { soundUrl ->
                        Spacer(Modifier.height(4.dp))
                        // The pill turns solid cyan when playingSoundUrl equals this sticker's
                        // sound. Tapping it calls onPlaySound again whether or not the sound is
                        // already playing, so the caller decides whether that stops or restarts
                        // it.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(if (playingSoundUrl == soundUrl) XtreamColors.CyanAccent else Color.Black.copy(alpha = 0.65f))
                                .border(1.dp, XtreamColors.CyanAccent.copy(alpha = 0.5f), RoundedCornerShape(50))
                                .clickable { onPlaySound(soundUrl) }
                                .padding(horizontal = 12.dp, vertical = 5.dp)
                        ) {
                            Text(
                                if (playingSoundUrl == soundUrl) "🔊 Sonando..." else "🔊 Reproducir sonido",
                                color = if (playingSoundUrl == soundUrl) Color(0xFF04131B) else XtreamColors.CyanAccent,
                                fontWeight = FontWeight.ExtraBold, fontSize = 11.5.sp
                            )
                        }
                    }
                }
            }

            // Blank text is skipped entirely, so a sticker-only or photo-only message shows just
            // its media and the time.
            if (m.contenido.isNotBlank()) {
                // Emoji size shrinks as the count grows: 1 emoji gives 56 sp, 2 give 46 sp, and 3
                // or more give 38 sp. All of them share a 62 sp line height.
                if (isOnlyEmoji) {
                    Text(
                        m.contenido,
                        fontSize = when { emojiCount == 1 -> 56.sp; emojiCount == 2 -> 46.sp; else -> 38.sp },
                        lineHeight = 62.sp
                    )
                } else {
                    // Plain text follows chatStyle.fontSizeSp with a line height 6 sp larger. For
                    // example, 16 sp text gets 22 sp lines.
                    Text(
                        m.contenido, color = Color.White, fontSize = chatStyle.fontSizeSp.sp,
                        lineHeight = (chatStyle.fontSizeSp + 6f).sp
                    )
                }
            }

            // Hora + estado (✓ enviado, ✓✓ entregado o leído) debajo del mensaje.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier
                    .padding(top = 3.dp)
                    .then(
                        if (isJumbo) Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.5f))
                            .padding(horizontal = 7.dp, vertical = 2.dp) else Modifier
                    )
            ) {
                // For jumbo messages this row gets its own dark pill, because no bubble sits
                // behind it to keep the time readable.
                Text(formatChatTime(m.fecha), color = Color.White.copy(alpha = 0.65f), fontSize = 11.sp)
                if (mine) {
                    // Ticks appear only on your own messages. Read and delivered both show a
                    // double tick, and only color tells them apart: a read message is cyan, while
                    // delivered or merely sent stays dim white.
                    val tick = when {
                        m.leido -> "✓✓"
                        m.entregado -> "✓✓"
                        else -> "✓"
                    }
                    Text(
                        tick,
                        color = if (m.leido) XtreamColors.CyanAccent else Color.White.copy(alpha = 0.6f),
                        fontSize = 12.sp, fontWeight = FontWeight.Black
                    )
                }
            }
        }
    }
}
