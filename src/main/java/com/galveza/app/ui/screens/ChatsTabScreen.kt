/*
 * Shows the chats tab: a header with the unread total, the ChatFilter chips, the conversation
 * list with pinned peers first, and the archived peers in a collapsible "Archivados" section.
 * Each row is a SwipeableConversationRow: a swipe to the left reveals "Más" and "Archivar", a full
 * swipe archives (or unarchives). The more-menu pins, deletes after a confirm and reports with a
 * reason. All data leaves through the callbacks; the screen keeps only the filter and dialog state.
 */
package com.galveza.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galveza.app.data.ChatPeer
import com.galveza.app.data.ConversationItem
import com.galveza.app.data.DirectMessage
import com.galveza.app.data.UserProfile
import com.galveza.app.data.resolveMediaUrl
import com.galveza.app.ui.components.VerifiedBadge
import com.galveza.app.ui.components.formatChatTime
import com.galveza.app.ui.theme.XtreamColors
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// Chip labels, in ChatFilter order.
private val FILTER_LABELS = mapOf(
    ChatFilter.ALL to "Todos", ChatFilter.UNREAD to "No leídos",
    ChatFilter.GROUPS to "Grupos", ChatFilter.STREAKS to "Rachas",
)

/**
 * Keeps the conversations that pass the filter (UNREAD: noLeidos > 0, GROUPS: group peers,
 * STREAKS: rachaDias > 0) and moves pinned peers to the front; the order is otherwise kept.
 */
fun applyChatFilter(items: List<ConversationItem>, filter: ChatFilter, pinnedPeerIds: Set<String>): List<ConversationItem> =
    items.filter {
        // The `when` is an expression, so it must cover every ChatFilter entry, and adding a new
        // filter will not compile until it gets a branch here. sortedBy is stable, so pinned peers
        // keep their relative order. For example, with items [a, b, c] and pins {c, a}, the result
        // is [a, c, b].
        when (filter) {
            ChatFilter.ALL -> true
            ChatFilter.UNREAD -> it.noLeidos > 0
            ChatFilter.GROUPS -> it.usuario.isGroup
            ChatFilter.STREAKS -> it.rachaDias > 0
        }
    }.sortedBy { if (pinnedPeerIds.contains(it.usuario.id)) 0 else 1 }

/**
 * onSelectPeer opens a chat; onDeletePeer is called once a delete is confirmed (the caller routes
 * it to deleteConversation). onArchivePeer and onPinPeer receive the peer id and the new flag.
 */
@Composable
fun ChatsTabScreen(
    user: UserProfile,
    peers: List<ConversationItem>,
    totalUnread: Int,
    archivedPeerIds: Set<String>,
    pinnedPeerIds: Set<String>,
    onSelectPeer: (ChatPeer) -> Unit,
    onArchivePeer: (String, Boolean) -> Unit,
    onPinPeer: (String, Boolean) -> Unit,
    onDeletePeer: (ChatPeer) -> Unit,
    onReportPeer: (ChatPeer, String) -> Unit,
) {
    // These are plain remember states, so they survive recomposition but not a configuration
    // change or leaving the composition. The filter then resets to ALL and every dialog closes.
    var filter by remember { mutableStateOf(ChatFilter.ALL) }
    var archivedOpen by remember { mutableStateOf(false) }
    // This is kept as the MutableState object rather than a delegated var because the holder
    // itself is handed to conversationItemContent for both lists. The menu dialog below opens
    // whenever its value is non-null.
    val moreMenuPeer = remember { mutableStateOf<ChatPeer?>(null) }
    var deleteTarget by remember { mutableStateOf<ChatPeer?>(null) }
    // Both report states stay as holders because they are passed to reportConfirmContent together
    // with the peer.
    val reportTargetPeer = remember { mutableStateOf<ChatPeer?>(null) }
    val reportReason = remember { mutableStateOf("") }

    // The filter runs before the archive split and is recomputed on every recomposition. As a
    // result, both lists keep the pinned-first order, and the "Archivados" count only includes
    // archived peers that pass the chip. For example, under UNREAD an archived chat with noLeidos
    // 0 is counted nowhere.
    val visible = applyChatFilter(peers, filter, pinnedPeerIds)
    val active = visible.filter { !archivedPeerIds.contains(it.usuario.id) }
    val archived = visible.filter { archivedPeerIds.contains(it.usuario.id) }

    Column(Modifier.fillMaxSize().background(XtreamColors.BgRoot)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Chats", color = XtreamColors.TextPrimary, fontSize = 26.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            if (totalUnread > 0) {
                Text(
                    "$totalUnread sin leer", color = XtreamColors.TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(XtreamColors.FuchsiaAccent).padding(horizontal = 10.dp, vertical = 4.dp)
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            ChatFilter.entries.forEach { f ->
                FilterChip(
                    selected = filter == f, onClick = { filter = f },
                    label = { Text(FILTER_LABELS.getValue(f)) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = XtreamColors.BgCard, labelColor = XtreamColors.TextSecondary,
                        selectedContainerColor = XtreamColors.PurplePrimary, selectedLabelColor = XtreamColors.TextPrimary
                    )
                )
            }
        }
        // The empty text tells apart "no conversations at all" (peers is empty) from "the filter
        // hid everything". If only archived peers match, this branch is skipped and the list shows
        // just the collapsed header.
        if (active.isEmpty() && archived.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(if (peers.isEmpty()) "No hay conversaciones todavía" else "Nada que mostrar con este filtro", color = XtreamColors.TextMuted, fontSize = 14.sp)
            }
        } else {
            // Active rows come first, then the header, then the archived rows only while the
            // section is open. The archived keys get an "a:" prefix so they stay distinct from
            // active keys and from the "archived-header" key.
            LazyColumn(Modifier.fillMaxSize()) {
                items(
                    active.size, key = ItemsKeyLambda({ c: ConversationItem -> c.usuario.id }, active),
                    itemContent = conversationItemContent(active, pinnedPeerIds, archivedPeerIds, user, onSelectPeer, onArchivePeer, moreMenuPeer)
                )
                // The header appears only when at least one archived peer passes the filter.
                // archivedOpen is kept even while the header is hidden, so the section reopens in
                // its last state.
                if (archived.isNotEmpty()) {
                    item(key = "archived-header") {
                        Text(
                            "${if (archivedOpen) "▾" else "▸"} Archivados (${archived.size})",
                            color = XtreamColors.TextSecondary, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.fillMaxWidth().clickable { archivedOpen = !archivedOpen }.padding(horizontal = 18.dp, vertical = 14.dp)
                        )
                    }
                    // The section starts collapsed because archivedOpen is initialised to false.
                    if (archivedOpen) {
                        items(
                            archived.size, key = ItemsKeyLambda({ c: ConversationItem -> "a:" + c.usuario.id }, archived),
                            itemContent = conversationItemContent(archived, pinnedPeerIds, archivedPeerIds, user, onSelectPeer, onArchivePeer, moreMenuPeer)
                        )
                    }
                }
            }
        }
    }

    // pinned is read from the current pinnedPeerIds each time the dialog recomposes, so the
    // Fijar/Desfijar label follows the caller's set. Every action also clears moreMenuPeer, so at
    // most this dialog or the one it hands off to is on screen.
    moreMenuPeer.value?.let { peer ->
        val pinned = pinnedPeerIds.contains(peer.id)
        AlertDialog(
            onDismissRequest = { moreMenuPeer.value = null },
            containerColor = XtreamColors.BgCardElevated,
            title = { Text(peer.username, color = XtreamColors.TextPrimary, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // The new flag is the negation of the state at tap time, e.g. a pinned peer
                    // sends false. The menu closes straight away, without waiting for the caller
                    // to update pinnedPeerIds.
                    TextButton(onClick = { onPinPeer(peer.id, !pinned); moreMenuPeer.value = null }) {
                        Text(if (pinned) "Desfijar" else "Fijar", color = XtreamColors.PurpleBright)
                    }
                    // Delete is not sent from here. The peer moves to deleteTarget, which opens
                    // the confirm dialog below, and the menu closes in the same click.
                    TextButton(onClick = { deleteTarget = peer; moreMenuPeer.value = null }) {
                        Text("Eliminar", color = XtreamColors.RoseDanger)
                    }
                    // The reason is cleared before the report dialog opens, so text typed for an
                    // earlier report does not carry over.
                    TextButton(onClick = { reportReason.value = ""; reportTargetPeer.value = peer; moreMenuPeer.value = null }) {
                        Text("Reportar", color = XtreamColors.RoseDanger)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { moreMenuPeer.value = null }) { Text("Cerrar", color = XtreamColors.TextSecondary) } }
        )
    }

    // onDeletePeer fires only from this dialog's confirm button. Cancelling, back or an outside
    // dismiss only clear deleteTarget and send nothing.
    deleteTarget?.let { peer ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            containerColor = XtreamColors.BgCardElevated,
            title = { Text("Eliminar conversación", color = XtreamColors.TextPrimary, fontWeight = FontWeight.Bold) },
            text = { Text("Se borrará tu conversación con ${peer.username}.", color = XtreamColors.TextSecondary) },
            confirmButton = { TextButton(onClick = { onDeletePeer(peer); deleteTarget = null }) { Text("Eliminar", color = XtreamColors.RoseDanger) } },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("Cancelar", color = XtreamColors.TextSecondary) } }
        )
    }

    // The confirm button comes from reportConfirmContent, which receives the callback, the peer
    // and both state holders. The dismiss paths only clear reportTargetPeer and leave the typed
    // reason in place until the next "Reportar" resets it.
    reportTargetPeer.value?.let { peer ->
        AlertDialog(
            onDismissRequest = { reportTargetPeer.value = null },
            containerColor = XtreamColors.BgCardElevated,
            title = { Text("Reportar a ${peer.username}", color = XtreamColors.TextPrimary, fontWeight = FontWeight.Bold) },
            text = {
                OutlinedTextField(
                    value = reportReason.value, onValueChange = { reportReason.value = it },
                    label = { Text("Motivo (mínimo 5 caracteres)") }, minLines = 2
                )
            },
            confirmButton = reportConfirmContent(onReportPeer, peer, reportReason, reportTargetPeer),
            dismissButton = { TextButton(onClick = { reportTargetPeer.value = null }) { Text("Cancelar", color = XtreamColors.TextSecondary) } }
        )
    }
}

// One-line preview of the last message, with "Tú: " before the user's own messages.
private fun lastMessagePreview(m: DirectMessage?, userId: String): String {
    // A conversation without a last message shows this placeholder, with no "Tú: " prefix.
    if (m == null) return "Sin mensajes"
    // Branch order matters: a view-once photo is labelled as view-once even if imageUrl is also
    // set, and an image wins over a sticker. A sticker without a name falls back to "Sticker".
    val body = when {
        m.viewOnce -> "📸 Foto de una vista"
        m.imageUrl != null -> "📷 Foto"
        m.stickerUrl != null -> "🎨 ${m.stickerName ?: "Sticker"}"
        else -> m.contenido
    }
    // The prefix goes on every kind of body, e.g. the user's own unnamed sticker reads "Tú: 🎨
    // Sticker".
    return if (m.remitenteId == userId) "Tú: $body" else body
}

/**
 * One conversation row over its swipe actions. Dragging left follows the finger
 * (swipeDragOffset); on release swipeReleaseAction archives past 52% of the width, stays open on
 * the 180 dp action strip past 45% of it, or closes. Tapping the open row closes it; tapping the
 * closed row opens the chat.
 */
@Composable
fun SwipeableConversationRow(
    user: UserProfile,
    item: ConversationItem,
    isPinned: Boolean,
    isArchived: Boolean,
    onOpen: () -> Unit,
    onToggleArchive: () -> Unit,
    onMore: () -> Unit,
) {
    // The scope belongs to this row's composition, so offset animations launched from gestures or
    // taps are cancelled when the row leaves composition.
    val scope = rememberCoroutineScope()
    // 0 means closed and negative values mean the row is moved left. Each row remembers its own
    // offset.
    val offsetX = remember { Animatable(0f) }
    // The width stays 0 until the first measure, and onSizeChanged below refreshes it on every
    // resize. The drag and release helpers read it through the holder, so they see the current
    // width.
    val rowWidthPx = remember { mutableStateOf(0f) }
    // This 180 dp is the width of the two action buttons (70 + 110 dp) converted to pixels for the
    // current density. For example, at density 2.75 it becomes 495 px.
    val revealWidthPx = with(LocalDensity.current) { 180.dp.toPx() }
    // derivedStateOf makes the strip recompose only when the offset crosses zero, not on every
    // frame of a drag.
    val revealed by remember { derivedStateOf { offsetX.value < 0f } }
    // The pointerInput block restarts only when peer.id changes. It therefore calls toggle, which
    // always holds the latest onToggleArchive, rather than the lambda captured when the gesture
    // started.
    val toggle by rememberUpdatedState(onToggleArchive)
    val peer = item.usuario

    // This Box stacks the action strip under the moving row. matchParentSize makes the strip take
    // the row's height.
    Box(Modifier.fillMaxWidth().onSizeChanged { rowWidthPx.value = it.width.toFloat() }) {
        // The action strip exists only while the row is moved, so hidden buttons are never hit.
        if (revealed) Row(
            Modifier.matchParentSize().background(XtreamColors.BgCardElevated),
            horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically
        ) {
            // The offset reset is launched and onMore runs at once in the same click, so the menu
            // opens while the row is still sliding back.
            TextButton(onClick = { scope.launch(block = resetOffsetOnMore(offsetX)); onMore() }, modifier = Modifier.width(70.dp)) {
                Text("Más", color = XtreamColors.TextPrimary, fontSize = 13.sp)
            }
            // The row starts settling to zero and the archive toggle is sent without waiting for
            // the animation to finish.
            TextButton(
                onClick = { scope.launch { swipeSettleToZero(offsetX) }; onToggleArchive() },
                modifier = Modifier.width(110.dp).background(XtreamColors.PurplePrimary)
            ) {
                // The label follows isArchived, so the same button unarchives rows in the archived
                // section.
                Text(if (isArchived) "Desarchivar" else "Archivar", color = XtreamColors.TextPrimary, fontSize = 12.sp, maxLines = 1)
            }
        }
        // offset takes a lambda, so the offset is read during placement and dragging moves the row
        // without recomposing it. The opaque BgRoot background hides the strip until the row
        // moves. A tap on a moved row only closes it, and a tap on a closed row opens the chat.
        Row(
            Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .fillMaxWidth()
                .background(XtreamColors.BgRoot)
                .pointerInput(peer.id) {
                    // The release handler passes the reveal width and the live width holder to
                    // swipeReleaseAction, and archiving goes through toggle. A cancel launches its
                    // own reset block.
                    detectHorizontalDragGestures(
                        onDragEnd = { scope.launch { swipeReleaseAction(offsetX, revealWidthPx, rowWidthPx) { toggle() } } },
                        onDragCancel = { scope.launch(block = resetOffsetOnDragCancel(offsetX)) },
                    ) { change, dragAmount ->
                        change.consume()
                        // Each drag event is consumed and launches its own update with that
                        // event's delta, so the row follows the finger step by step.
                        scope.launch { swipeDragOffset(offsetX, dragAmount, rowWidthPx) }
                    }
                }
                .clickable { if (offsetX.value != 0f) scope.launch { swipeSettleToZeroOnRowTap(offsetX) } else onOpen() }
                .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar and the online dot share this Box, so the dot can sit at the avatar's
            // bottom-end corner.
            Box {
                // When resolveMediaUrl gives a blank string, a fixed default avatar image is
                // loaded instead.
                AsyncImage(
                    model = resolveMediaUrl(peer.avatar).ifBlank { "https://cdn.discordapp.com/embed/avatars/0.png" },
                    contentDescription = peer.username,
                    modifier = Modifier.size(56.dp).clip(CircleShape).background(XtreamColors.BgCard),
                    contentScale = ContentScale.Crop
                )
                // Groups never get the online dot, even if isOnline is set.
                if (peer.isOnline && !peer.isGroup) {
                    // The two clips draw a ring: a 14 dp BgRoot circle, then 2 dp of padding, then
                    // a 10 dp green circle inside it.
                    Box(Modifier.align(Alignment.BottomEnd).size(14.dp).clip(CircleShape).background(XtreamColors.BgRoot).padding(2.dp).clip(CircleShape).background(XtreamColors.EmeraldOnline))
                }
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // With weight fill = false, the name only takes the space it needs and shrinks
                    // with an ellipsis only when the badges that follow need room.
                    Text(
                        (if (peer.isGroup) "👥 " else "") + peer.username, color = XtreamColors.TextPrimary, fontSize = 16.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false)
                    )
                    if (peer.isCreator) VerifiedBadge(15.dp)
                    if (isPinned) Text("📌", fontSize = 12.sp)
                    // The streak shows only for rachaDias > 0 and turns red when rachaEnRiesgo is
                    // set, e.g. "🔥3" in red.
                    if (item.rachaDias > 0) Text("🔥${item.rachaDias}", color = if (item.rachaEnRiesgo) XtreamColors.RoseDanger else XtreamColors.TextSecondary, fontSize = 12.sp)
                }
                // Unread chats show the preview brighter and semibold, and read ones muted.
                Text(
                    lastMessagePreview(item.ultimo, user.id), maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 14.sp,
                    color = if (item.noLeidos > 0) XtreamColors.TextPrimary else XtreamColors.TextMuted,
                    fontWeight = if (item.noLeidos > 0) FontWeight.SemiBold else FontWeight.Normal
                )
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End) {
                // With no last message, formatChatTime receives an empty string.
                Text(formatChatTime(item.ultimo?.fecha.orEmpty()), color = if (item.noLeidos > 0) XtreamColors.PurpleBright else XtreamColors.TextMuted, fontSize = 12.sp)
                // The badge is capped: 150 unread shows "99+", while 99 shows "99".
                if (item.noLeidos > 0) {
                    Text(
                        if (item.noLeidos > 99) "99+" else item.noLeidos.toString(), color = XtreamColors.TextPrimary, fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 4.dp).clip(RoundedCornerShape(50)).background(XtreamColors.FuchsiaAccent).padding(horizontal = 7.dp, vertical = 2.dp)
                    )
                }
            }
        }
    }
}
