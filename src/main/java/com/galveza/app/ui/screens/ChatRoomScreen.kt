/*
 * Shows one open chat: a header with the peer (back, streak, style, and for groups "Miembros" and
 * "Salir del grupo"), the messages drawn by ChatMessageItem over the chat style's background, and
 * an input bar with a photo picker (with the view-once toggle), the sticker grid drawn by
 * StickerGridItemContent, the text field and "Enviar". Zoomed photos, opened view-once photos,
 * the delete choice, the member list and the style editor are dialogs held in local state. All
 * data leaves through the callbacks; leaving the room runs ChatRoomDisposableEffect.
 */
package com.galveza.app.ui.screens

import android.app.Activity
import android.net.Uri
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.galveza.app.data.ChatPeer
import com.galveza.app.data.ChatStyle
import com.galveza.app.data.DirectMessage
import com.galveza.app.data.GroupMember
import com.galveza.app.data.SoundPlayer
import com.galveza.app.data.StickerItem
import com.galveza.app.data.StickersBundle
import com.galveza.app.data.UserProfile
import com.galveza.app.data.resolveMediaUrl
import com.galveza.app.ui.components.VerifiedBadge
import com.galveza.app.ui.theme.XtreamColors

// Chat background presets: ChatStyle.bgPreset key, label, gradient. Unknown keys use the first.
internal val CHAT_BACKGROUNDS = listOf(
    Triple("obsidian", "Obsidiana", listOf(Color(0xFF070312), Color(0xFF160B30))),
    Triple("galaxy", "Galaxia", listOf(Color(0xFF1E0B3F), Color(0xFF3B0764), Color(0xFF0E0721))),
    Triple("ocean", "Océano", listOf(Color(0xFF042F4B), Color(0xFF0C4A6E), Color(0xFF070312))),
    Triple("forest", "Bosque", listOf(Color(0xFF052E16), Color(0xFF064E3B), Color(0xFF070312))),
    Triple("sunset", "Atardecer", listOf(Color(0xFF4C0519), Color(0xFF7C2D12), Color(0xFF1C0A00))),
)
// Colors offered for one's own bubble (ChatStyle.myBubbleHex).
private val BUBBLE_COLORS = listOf(0xFF7C2AE8L, 0xFFDB2777L, 0xFF2563EBL, 0xFF059669L, 0xFFEA580CL)

/**
 * Builds the vertical gradient for one preset from its color list, top to bottom: "ocean" gives
 * three stops and "obsidian" gives two. The room background, the editor preview and each preset
 * chip all draw their gradient through this function.
 */
internal fun chatBackground(preset: String): Brush =
    Brush.verticalGradient((CHAT_BACKGROUNDS.firstOrNull { it.first == preset } ?: CHAT_BACKGROUNDS[0]).third)

/**
 * Edits a ChatStyle draft: background preset, background dim, own bubble color, bubble opacity
 * and text size, with a preview bubble pair on the chosen background.
 */
@Composable
internal fun ChatStyleEditor(style: ChatStyle, onChange: (ChatStyle) -> Unit) {
    // The editor keeps no state of its own. Each control passes a modified copy of `style` to
    // onChange, and the caller must pass that copy back in as `style` for the control to move.
    // ChatRoomScreen does this through styleDraft.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The preview box draws only the preset gradient, with sample bubbles on top. The dim and
        // opacity values appear as percentages in the labels below.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(chatBackground(style.bgPreset)).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The other side's bubble uses otherBubbleHex, which no control here changes, so it
            // keeps whatever value the draft already holds. Alpha is applied to the bubble color
            // only, so the white text stays fully opaque.
            Text("Hola 👋", color = Color.White, fontSize = style.fontSizeSp.sp, modifier = Modifier.clip(RoundedCornerShape(16.dp))
                .background(Color(style.otherBubbleHex).copy(alpha = style.bubbleAlpha)).padding(horizontal = 12.dp, vertical = 7.dp))
            // Your own bubble is aligned to the end and colored with myBubbleHex. The same
            // bubbleAlpha and fontSizeSp apply to both sample bubbles.
            Text("¡Así se verá tu chat!", color = Color.White, fontSize = style.fontSizeSp.sp, modifier = Modifier.align(Alignment.End)
                .clip(RoundedCornerShape(16.dp)).background(Color(style.myBubbleHex).copy(alpha = style.bubbleAlpha)).padding(horizontal = 12.dp, vertical = 7.dp))
        }
        Text("Fondo", color = XtreamColors.TextSecondary, fontSize = 13.sp)
        // The chips scroll sideways, so all presets stay reachable on narrow screens.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The gradient part of the Triple is ignored here. chatBackground(key) looks the
            // gradient up again by its key.
            CHAT_BACKGROUNDS.forEach { (key, label, _) ->
                Text(label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clip(RoundedCornerShape(10.dp))
                    .background(chatBackground(key)).border(2.dp, if (style.bgPreset == key) XtreamColors.PurpleBright else Color.Transparent, RoundedCornerShape(10.dp))
                    .clickable { onChange(style.copy(bgPreset = key)) }.padding(horizontal = 8.dp, vertical = 8.dp))
            }
        }
        Text("Tu burbuja", color = XtreamColors.TextSecondary, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Swatches are ARGB Longs. A stored myBubbleHex that is not in BUBBLE_COLORS gets no
            // white ring, but it still shows in the preview.
            BUBBLE_COLORS.forEach { hex ->
                Box(Modifier.size(32.dp).clip(CircleShape).background(Color(hex))
                    .border(3.dp, if (style.myBubbleHex == hex) Color.White else Color.Transparent, CircleShape)
                    .clickable { onChange(style.copy(myBubbleHex = hex)) })
            }
        }
        // toInt truncates, so a slider value of 15.7 is shown as "15 sp".
        Text("Tamaño de letra: ${style.fontSizeSp.toInt()} sp", color = XtreamColors.TextSecondary, fontSize = 13.sp)
        // The slider has no steps, so fontSizeSp can hold any fraction between 12 and 22.
        Slider(style.fontSizeSp, { onChange(style.copy(fontSizeSp = it)) }, valueRange = 12f..22f)
        // The percentage is truncated: 0.755 shows as "75 %". The range below keeps bubbles at 40
        // % opacity or more.
        Text("Opacidad de burbujas: ${(style.bubbleAlpha * 100).toInt()} %", color = XtreamColors.TextSecondary, fontSize = 13.sp)
        Slider(style.bubbleAlpha, { onChange(style.copy(bubbleAlpha = it)) }, valueRange = 0.4f..1f)
        Text("Oscurecer fondo: ${(style.bgDim * 100).toInt()} %", color = XtreamColors.TextSecondary, fontSize = 13.sp)
        // The upper limit of 0.9 means the black overlay in the room never fully hides the
        // background.
        Slider(style.bgDim, { onChange(style.copy(bgDim = it)) }, valueRange = 0f..0.9f)
    }
}

/**
 * Callback contracts as used below: onSend(trimmed text, photo or null, view-once, onDone), where
 * onDone clears the draft; onViewOnce(message, onUrl) hands back the photo to show once;
 * onChatStyleChange(style, forAll), forAll meaning the default style; onDeleteMessage(message,
 * "para_mi" | "para_todos"); onSaveImage(raw image URL); for groups, onLoadGroupMembers(groupId, cb)
 * delivers the member list and onLeaveGroup(groupId) leaves the group.
 */
@Composable
fun ChatRoomScreen(
    currentUser: UserProfile,
    peer: ChatPeer,
    messages: List<DirectMessage>,
    loadingMsgs: Boolean,
    streakDays: Int,
    streakRiskBlink: Boolean,
    stickers: StickersBundle,
    chatStyle: ChatStyle,
    sending: Boolean,
    onClose: () -> Unit,
    onSend: (String, Uri?, Boolean, () -> Unit) -> Unit,
    onSendSticker: (StickerItem) -> Unit,
    onViewOnce: (DirectMessage, (String) -> Unit) -> Unit,
    onChatStyleChange: (ChatStyle, Boolean) -> Unit,
    onDeleteMessage: (DirectMessage, String) -> Unit,
    onSaveImage: (String) -> Unit,
    onLoadGroupMembers: (Int, (List<GroupMember>) -> Unit) -> Unit,
    onLeaveGroup: (Int) -> Unit,
) {
    // The context is used for the secure-window flag and for ChatRoomDisposableEffect. It is cast
    // to Activity only where a window is needed.
    val context = LocalContext.current
    // The draft text, photo and view-once flag are keyed on peer.id, so opening another chat in
    // the same composition starts with an empty draft. The states below are not keyed and carry
    // over.
    var text by remember(peer.id) { mutableStateOf("") }
    var photo by remember(peer.id) { mutableStateOf<Uri?>(null) }
    var viewOnce by remember(peer.id) { mutableStateOf(false) }
    // These two are kept as MutableState objects rather than delegated values because
    // StickerGridItemContent receives them. It reads and writes them from the grid cells.
    val stickersOpen = remember { mutableStateOf(false) }
    val playingSoundUrl = remember { mutableStateOf<String?>(null) }
    // zoomUrl and viewOnceUrl hold raw message URLs. The photo dialog resolves them with
    // resolveMediaUrl when it draws them.
    var zoomUrl by remember { mutableStateOf<String?>(null) }
    var viewOnceUrl by remember { mutableStateOf<String?>(null) }
    // The message whose delete dialog is open, or null when that dialog is closed.
    var deleting by remember { mutableStateOf<DirectMessage?>(null) }
    // null means the members dialog is closed, an empty list means it is open and loading, and a
    // non-empty list is the loaded members.
    var members by remember { mutableStateOf<List<GroupMember>?>(null) }
    var confirmLeave by remember { mutableStateOf(false) }
    // null means the style editor is closed. Otherwise this holds the edited style, which does not
    // touch chatStyle until one of the save buttons hands it to onChatStyleChange.
    var styleDraft by remember { mutableStateOf<ChatStyle?>(null) }
    // Shared with the LazyColumn so the effect below can scroll to the newest message.
    val listState = rememberLazyListState()
    // Group peers carry group_id; their id has the form "group:<id>" as a fallback.
    val groupId = if (peer.isGroup) peer.groupId ?: peer.id.substringAfter("group:").toIntOrNull() else null
    // A cancelled pick returns null, which leaves any photo already chosen in place.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { if (it != null) photo = it }
    // Mine first, then defaults and community, each sticker once.
    val allStickers = remember(stickers) { (stickers.mine + stickers.defaults + stickers.community).distinctBy { it.id } }
    // Rebuilt only when the merged sticker list changes. The result is called once per grid cell
    // with the grid's item scope and the cell index.
    val stickerCell = remember(allStickers) { StickerGridItemContent(allStickers, onSendSticker, stickersOpen, playingSoundUrl) }
    // Sorts each message into a kind: system 0, sticker 1, photo or view-once 2, plain text 3.
    // Tests run in that order, so a message with both stickerUrl and imageUrl counts as 1.
    // Rebuilding on each new messages list keeps the categories aligned with the list being drawn.
    val contentType = remember(messages) {
        ChatRoomItemContentType({ m -> (m as DirectMessage).let { when { it.isSystem -> 0; it.stickerUrl != null -> 1; it.imageUrl != null || it.viewOnce -> 2; else -> 3 } } }, messages)
    }

    // Keyed on Unit, so it starts once when the room enters composition. Its dispose runs when the
    // room leaves and is not repeated on a peer change.
    DisposableEffect(Unit) { ChatRoomDisposableEffect(context) }
    // A view-once photo on screen may not be captured; the flag is lifted when the room closes.
    LaunchedEffect(viewOnceUrl) { if (viewOnceUrl != null) (context as? Activity)?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    // Keyed on the message count, so an update that keeps the count, such as a read flag, does not
    // scroll. A new or deleted message scrolls to the last item.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1) }
    // The system back gesture closes the room the same way "← Volver" does. Open dialogs handle
    // back before this handler.
    BackHandler(onBack = onClose)

    // When no streak risk is reported, the start and target values are both 1, so alpha stays at
    // 1. At risk, the streak label fades from 1 to 0.25 over 600 ms and back, repeating.
    val blink by rememberInfiniteTransition(label = "racha").animateFloat(1f, if (streakRiskBlink) 0.25f else 1f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "racha")

    // Layers from bottom to top: the preset gradient, the optional background image, a black
    // overlay at bgDim alpha, then the content.
    Box(Modifier.fillMaxSize().background(chatBackground(chatStyle.bgPreset))) {
        // The image is cropped to fill the whole screen, so it hides the gradient wherever it
        // loads.
        chatStyle.bgImageUri?.let { AsyncImage(model = it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        // bgDim of 0 draws a fully transparent overlay, and 0.9 leaves a tenth of the background
        // visible.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = chatStyle.bgDim)))
        // The insets keep the header below the status bar and the input bar above the navigation
        // bar and the keyboard.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            // Header
            Column(Modifier.fillMaxWidth().background(XtreamColors.BgHeader).padding(horizontal = 6.dp, vertical = 6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onClose) { Text("← Volver", color = XtreamColors.PurpleBright) }
                    // resolveMediaUrl turns a blank avatar into "", which ifBlank replaces with a
                    // fixed default avatar URL.
                    AsyncImage(
                        model = resolveMediaUrl(peer.avatar).ifBlank { "https://cdn.discordapp.com/embed/avatars/0.png" }, contentDescription = peer.username,
                        modifier = Modifier.size(38.dp).clip(CircleShape).background(XtreamColors.BgCard), contentScale = ContentScale.Crop
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(peer.username, color = XtreamColors.TextPrimary, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp, maxLines = 1)
                            if (peer.isCreator) { Spacer(Modifier.width(4.dp)); VerifiedBadge(14.dp) }
                        }
                        // Groups always show their member count, and online status is shown only
                        // for one-to-one chats. The green color is likewise limited to online
                        // non-group peers.
                        Text(
                            when { peer.isGroup -> "${peer.memberCount} miembros"; peer.isOnline -> "En línea"; else -> "Desconectado" },
                            color = if (!peer.isGroup && peer.isOnline) XtreamColors.EmeraldOnline else XtreamColors.TextSecondary, fontSize = 12.sp
                        )
                    }
                    // Hidden while streakDays is 0. At risk, a warning sign is appended and the
                    // label blinks with the alpha from the transition above.
                    if (streakDays > 0) Text(
                        "🔥 $streakDays" + if (streakRiskBlink) " ⚠️" else "", color = Color.White, fontWeight = FontWeight.Black,
                        modifier = Modifier.alpha(blink).padding(end = 6.dp)
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The editor starts from the style currently applied to the room.
                    TextButton(onClick = { styleDraft = chatStyle }) { Text("🎨 Estilo", color = XtreamColors.TextSecondary) }
                    // These buttons appear only when a group id could be resolved, so the
                    // callbacks below never receive a null id.
                    if (groupId != null) {
                        // Setting an empty list first opens the dialog in its loading state. The
                        // callback then replaces the list with the loaded members.
                        TextButton(onClick = { members = emptyList(); onLoadGroupMembers(groupId) { members = it } }) { Text("👥 Miembros", color = XtreamColors.TextSecondary) }
                        TextButton(onClick = { confirmLeave = true }) { Text("Salir del grupo", color = XtreamColors.RoseDanger) }
                    }
                }
            }

            // Messages
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The spinner shows only while loading with nothing to display. Messages already
                // in hand stay visible during a reload.
                when {
                    loadingMsgs && messages.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = XtreamColors.PurpleBright)
                    messages.isEmpty() -> Text("Aún no hay mensajes. ¡Saluda! 👋", color = XtreamColors.TextSecondary, modifier = Modifier.align(Alignment.Center))
                    else -> LazyColumn(
                        state = listState, modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Rows are addressed by index. contentType lets rows of the same kind
                        // reuse each other's composition.
                        items(count = messages.size, contentType = contentType) { i ->
                            ChatMessageItem(
                                m = messages[i], user = currentUser, peer = peer, chatStyle = chatStyle,
                                onZoomImage = { zoomUrl = it }, onDeleteMessage = { deleting = it },
                                onOpenViewOnce = { m -> onViewOnce(m) { viewOnceUrl = it } },
                                onPlaySound = { url ->
                                    // A second tap on the sound that is playing stops it.
                                    if (playingSoundUrl.value == url) { SoundPlayer.stop(); playingSoundUrl.value = null }
                                    else SoundPlayer.play(url) { playingSoundUrl.value = it }
                                },
                                playingSoundUrl = playingSoundUrl.value
                            )
                        }
                    }
                }
            }

            // Sticker grid
            if (stickersOpen.value) {
                // The sticker panel sits between the message list and the input bar, so opening it
                // shrinks the list, which takes the remaining weight.
                Column(Modifier.fillMaxWidth().background(XtreamColors.BgSurface).padding(8.dp)) {
                    if (allStickers.isEmpty()) Text("No hay stickers disponibles", color = XtreamColors.TextMuted, modifier = Modifier.padding(12.dp))
                    else LazyVerticalGrid(
                        GridCells.Fixed(4), Modifier.fillMaxWidth().heightIn(max = 260.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Passing `this` hands the cell the grid item scope it composes in.
                        items(allStickers.size) { i -> stickerCell(this, i) }
                    }
                }
            }

            // Picked photo, waiting to be sent
            photo?.let { uri ->
                Row(Modifier.fillMaxWidth().background(XtreamColors.BgSurface).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Preview of the picked photo, shown until it is sent or removed.
                    AsyncImage(model = uri, contentDescription = "Foto", modifier = Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
                    Spacer(Modifier.width(10.dp))
                    Text("Ver una vez", color = XtreamColors.TextPrimary, fontSize = 14.sp)
                    Spacer(Modifier.width(6.dp))
                    // The view-once switch exists only while a photo is attached.
                    Switch(viewOnce, { viewOnce = it })
                    Spacer(Modifier.weight(1f))
                    // Removing the photo also resets view-once, so the next photo starts without
                    // it.
                    TextButton(onClick = { photo = null; viewOnce = false }) { Text("Quitar", color = XtreamColors.RoseDanger) }
                }
            }

            // Input bar
            Row(Modifier.fillMaxWidth().background(XtreamColors.BgHeader).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The system media picker is limited to images.
                TextButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) { Text("Foto", color = XtreamColors.CyanAccent) }
                // Toggles the sticker panel above the input bar.
                TextButton(onClick = { stickersOpen.value = !stickersOpen.value }) { Text("Stickers", color = XtreamColors.FuchsiaAccent) }
                OutlinedTextField(
                    value = text, onValueChange = { text = it }, placeholder = { Text("Mensaje") }, maxLines = 4,
                    shape = RoundedCornerShape(20.dp), modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(6.dp))
                // Text is trimmed before sending, and view-once is sent as true only together with
                // a photo. The draft is cleared only when the caller invokes the given onDone, so
                // until then the text and photo stay. Whitespace with no photo keeps the button
                // disabled, as does a send in progress.
                Button(
                    onClick = { onSend(text.trim(), photo, viewOnce && photo != null) { text = ""; photo = null; viewOnce = false } },
                    enabled = !sending && (text.isNotBlank() || photo != null),
                    colors = ButtonDefaults.buttonColors(containerColor = XtreamColors.PurplePrimary)
                ) { Text(if (sending) "Enviando" else "Enviar", fontWeight = FontWeight.Bold) }
            }
        }
    }

    // Zoomed photo; view-once photos are shown the same way but can't be saved.
    (viewOnceUrl ?: zoomUrl)?.let { raw ->
        val once = viewOnceUrl != null
        // viewOnceUrl takes priority over zoomUrl. Dismissing clears both, so a view-once photo's
        // URL is dropped as soon as the dialog closes.
        Dialog(onDismissRequest = { viewOnceUrl = null; zoomUrl = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Column(Modifier.fillMaxSize().background(Color.Black).padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                AsyncImage(model = resolveMediaUrl(raw), contentDescription = "Foto", modifier = Modifier.weight(1f).fillMaxWidth(), contentScale = ContentScale.Fit)
                if (once) Text("Foto de 1 sola vista: desaparece al cerrarla", color = XtreamColors.CyanAccent, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Saving is offered only for normal photos. It passes the raw URL, not the
                    // resolved one.
                    if (!once) TextButton(onClick = { onSaveImage(raw) }) { Text("Guardar en galería", color = XtreamColors.CyanAccent) }
                    TextButton(onClick = { viewOnceUrl = null; zoomUrl = null }) { Text("Cerrar", color = Color.White) }
                }
            }
        }
    }

    // Opened from a message's delete action and closed by any choice or by cancelling.
    deleting?.let { m ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Eliminar mensaje") },
            text = {
                Column {
                    TextButton(onClick = { onDeleteMessage(m, "para_mi"); deleting = null }) { Text("Eliminar para mí") }
                    if (m.remitenteId == currentUser.id) TextButton(onClick = { onDeleteMessage(m, "para_todos"); deleting = null }) { Text("Eliminar para todos", color = XtreamColors.RoseDanger) }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancelar") } },
            containerColor = XtreamColors.BgCardElevated, titleContentColor = XtreamColors.TextPrimary, textContentColor = XtreamColors.TextSecondary
        )
    }

    members?.let { list ->
        AlertDialog(
            onDismissRequest = { members = null },
            title = { Text("Miembros") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An empty list means the loading state set by the "Miembros" button.
                    if (list.isEmpty()) Text("Cargando miembros...")
                    list.forEach { mb ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            AsyncImage(model = resolveMediaUrl(mb.avatar).ifBlank { "https://cdn.discordapp.com/embed/avatars/0.png" }, contentDescription = mb.username,
                                modifier = Modifier.size(32.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                            Spacer(Modifier.width(8.dp))
                            Text(mb.username, color = XtreamColors.TextPrimary, modifier = Modifier.weight(1f))
                            // Plain members show no label. Any other role string from the server,
                            // such as "admin", is shown as is.
                            if (mb.role != "member") Text(mb.role, color = XtreamColors.PurpleBright, fontSize = 11.sp)
                            if (mb.isOnline) Text(" ●", color = XtreamColors.EmeraldOnline)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { members = null }) { Text("Cerrar") } },
            containerColor = XtreamColors.BgCardElevated, titleContentColor = XtreamColors.TextPrimary, textContentColor = XtreamColors.TextSecondary
        )
    }

    // Confirming closes the dialog before calling onLeaveGroup with the resolved group id.
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = { Text("Salir del grupo") },
            text = { Text("¿Seguro que quieres salir de ${peer.username}?") },
            confirmButton = { TextButton(onClick = { confirmLeave = false; groupId?.let(onLeaveGroup) }) { Text("Salir", color = XtreamColors.RoseDanger) } },
            dismissButton = { TextButton(onClick = { confirmLeave = false }) { Text("Cancelar") } },
            containerColor = XtreamColors.BgCardElevated, titleContentColor = XtreamColors.TextPrimary, textContentColor = XtreamColors.TextSecondary
        )
    }

    // Editor changes update only styleDraft. Cancelling or dismissing drops the draft, and
    // chatStyle keeps its old value.
    styleDraft?.let { draft ->
        AlertDialog(
            onDismissRequest = { styleDraft = null },
            title = { Text("Estilo del chat") },
            text = { ChatStyleEditor(draft) { styleDraft = it } },
            confirmButton = {
                Row {
                    // The true flag asks for the draft to become the default style for all chats.
                    TextButton(onClick = { onChatStyleChange(draft, true); styleDraft = null }) { Text("Guardar para todos") }
                    // The false flag applies the draft to this chat only.
                    TextButton(onClick = { onChatStyleChange(draft, false); styleDraft = null }) { Text("Guardar") }
                }
            },
            dismissButton = { TextButton(onClick = { styleDraft = null }) { Text("Cancelar") } },
            containerColor = XtreamColors.BgCardElevated, titleContentColor = XtreamColors.TextPrimary, textContentColor = XtreamColors.TextSecondary
        )
    }
}
