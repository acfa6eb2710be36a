/*
 * Builds the whole app screen in Compose: it restores a saved session, signs in by ticket or phone
 * code, and then polls the server for conversations, friends, stories and the open chat. The
 * composable draws a splash, the login screen, one chat room, or the tabbed main screen, chosen in
 * that order by early returns. All state lives in remembered variables inside this one composable,
 * and changes to that state drive the effects. Setting the user starts the list polling loop, and
 * setting an active peer starts the message polling loop. Background refreshes post notifications,
 * and they keep a per-peer last-notified message id in PrefsStore so that each message is
 * announced once. The caller passes in a pending ticket and a pending peer id, each with a
 * callback that the effects call once they act on the value.
 */
package com.galveza.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveza.app.data.ChatPeer
import com.galveza.app.data.ConversationItem
import com.galveza.app.data.DirectMessage
import com.galveza.app.data.PrefsStore
import com.galveza.app.data.SoundPlayer
import com.galveza.app.data.StickersBundle
import com.galveza.app.data.StoryGroup
import com.galveza.app.data.UserProfile
import com.galveza.app.data.XtreamApi
import com.galveza.app.notifications.NotificationHelper
import com.galveza.app.ui.screens.ChatRoomScreen
import com.galveza.app.ui.screens.ComposeSheet
import com.galveza.app.ui.screens.LoginScreen
import com.galveza.app.ui.screens.SettingsPage
import com.galveza.app.ui.theme.XtreamColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ══════════════════════════════════════════════════════════════════════════════════════
//  APP ROOT
// ══════════════════════════════════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GalveZaRootApp(
    activity: ComponentActivity,
    prefs: PrefsStore,
    incomingTicket: String?,
    onConsumeTicket: () -> Unit,
    incomingOpenPeerId: String?,
    onConsumeOpenPeerId: () -> Unit,
) {
    // This scope belongs to the composition, so coroutines launched from callbacks are cancelled
    // when this composable leaves the screen.
    val scope = rememberCoroutineScope()
    var networkVersion by remember { mutableStateOf(0) }
    // The client is created once. It reads the token through a lambda, so a token stored after
    // login is used on later calls without rebuilding the client.
    val api = remember {
        // The second lambda receives sent and received byte counts and adds them to the persisted
        // totals.
        XtreamApi({ prefs.token }) { sent, recv ->
            prefs.addNetworkBytes(sent, recv); networkVersion++
        }
    }
    val snackbar = remember { SnackbarHostState() }
    
    var booting by remember { mutableStateOf(true) }
    var user by remember { mutableStateOf<UserProfile?>(null) }
    // A non-null value is the progress text that LoginScreen shows while a login action runs. Each
    // action sets it back to null when it ends.
    var loginBusy by remember { mutableStateOf<String?>(null) }
    var loginError by remember { mutableStateOf<String?>(null) }
    
    var currentTab by remember { mutableStateOf(MainTab.CHATS) }
    var settingsPage by remember { mutableStateOf(SettingsPage.MENU) }

    var conversations by remember { mutableStateOf<List<ConversationItem>>(emptyList()) }
    var totalUnread by remember { mutableStateOf(0) }
    var friends by remember { mutableStateOf<List<ChatPeer>>(emptyList()) }
    var stickers by remember { mutableStateOf(StickersBundle()) }
    var stories by remember { mutableStateOf<List<StoryGroup>>(emptyList()) }
    // These three are loaded from prefs only once. Every later change writes both the state and
    // prefs, so the two stay in step.
    var archivedIds by remember { mutableStateOf(prefs.getArchivedPeers()) }
    var pinnedIds by remember { mutableStateOf(prefs.getPinnedPeers()) }
    var appSettings by remember { mutableStateOf(prefs.getAppSettings()) }
    
    // While this is non-null, the chat room replaces the main screen. Its id is also a key of the
    // message polling effect.
    var activePeer by remember { mutableStateOf<ChatPeer?>(null) }
    var activeMessages by remember { mutableStateOf<List<DirectMessage>>(emptyList()) }
    var loadingMsgs by remember { mutableStateOf(false) }
    var activeStreakDays by remember { mutableStateOf(0) }
    var activeStreakRisk by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var showCompose by remember { mutableStateOf(false) }
    
    var chatStyleVersion by remember { mutableStateOf(0) }
    // This starts as a snapshot of the permission. It is re-checked after the permission dialog,
    // after a ticket login, and on older Android when a request is made.
    var notifPermitted by remember { mutableStateOf(NotificationHelper.hasPermission(activity)) }

    // FLAG_SECURE global mientras la app esté abierta, según el toggle de Seguridad.
    LaunchedEffect(appSettings.screenSecurity) {
        if (appSettings.screenSecurity) activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    // The result combines the dialog answer with a fresh check, so the permission counts as
    // granted if either one says so. The snackbar then reports the final state.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        notifPermitted = granted || NotificationHelper.hasPermission(activity)
        scope.launch {
            snackbar.showSnackbar(
                if (notifPermitted) "✅ Notificaciones activadas. ¡Recibirás avisos de mensajes!" 
                else "🔕 Permiso denegado. Activa notificaciones en Ajustes para recibir avisos."
            )
        }
    }

    // En Android 13+ pide el permiso; en versiones anteriores comprueba y lanza una notificación de prueba.
    fun requestNotifPermission() {
        // On API 33 and later the answer comes back later, through the launcher callback above.
        // Below API 33 there is no runtime prompt, so the code only re-checks the permission.
        if (Build.VERSION.SDK_INT >= 33) {
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            notifPermitted = NotificationHelper.hasPermission(activity)
            if (notifPermitted) {
                // This posts a test notification with the user's current sound and vibration
                // settings. It is only posted when the permission check passed.
                NotificationHelper.showMessageNotification(
                    activity,
                    "",
                    "\uD83D\uDD14 XtreamByte",
                    "\u00A1Notificaciones activas en tu Android!",
                    sound = appSettings.notifSound,
                    vibrate = appSettings.notifVibrate,
                )
            }
        }
    }

    // This fetches the conversations and the unread total and replaces both. Foreground calls stop
    // there. Background calls, made from the polling loop, also run the notification logic, but
    // only when permission is granted and notifications are enabled in settings.
    suspend fun refreshLists(isBackground: Boolean = false) {
        val (conv, unread) = api.getConversations()
        conversations = conv; totalUnread = unread
        if (isBackground && notifPermitted && appSettings.notifEnabled) {
            
            // ── SEMILLA DE NOTIFICACIONES ─────────────────────────────
            if (!prefs.isNotifBootstrapped) {
                // Primer lanzamiento: marcar todo el historial como visto, no notificar mensajes viejos
                conv.forEach { c ->
                    val msgId = c.ultimo?.id ?: 0L
                    // A last message id of 0 means the conversation has no last message, so
                    // nothing is stored for it.
                    if (msgId > 0) prefs.setLastNotifiedMsgId(c.usuario.id, msgId)
                }
                // The flag is persisted, so seeding runs on the first background cycle only.
                // Returning here means that messages already present at seeding time are never
                // notified.
                prefs.isNotifBootstrapped = true
                return // ya sembramos todo, no hay nada que notificar en este ciclo
            }
            
            // ── CHEQUEO DE MENSAJES NUEVOS ─────────────────────
            conv.forEach { c ->
                val lastMsgId = c.ultimo?.id ?: 0L
                // Three things must hold: the conversation has a last message, it has unread
                // messages, and that message is newer than the stored pointer. Example: with a
                // stored 120, a last id of 125 and 2 unread, the code notifies and stores 125. On
                // the next cycle 125 is not greater than 125, so there is no repeat.
                if (lastMsgId > 0 && c.noLeidos > 0 && lastMsgId > prefs.getLastNotifiedMsgId(c.usuario.id)) {
                    // The pointer moves forward before the open-chat check. So a message already
                    // seen in the open chat is treated as handled, too.
                    prefs.setLastNotifiedMsgId(c.usuario.id, lastMsgId)
                    
                    // No se notifica si la charla de ese remitente está abierta
                    // (el puntero ya quedó actualizado para no re-notificar al cerrarla).
                    if (activePeer?.id == c.usuario.id) return@forEach
                    
                    // With previews off the text is generic. With previews on, text content wins
                    // first, then view-once, then sticker, then photo. Because of this order, a
                    // view-once photo gets the view-once label and not the photo label.
                    val body = if (!appSettings.notifPreview) {
                        "Tienes un mensaje nuevo"
                    } else {
                        when {
                            // The double-bang is reached only after the isNullOrBlank check above
                            // returned false for the same content.
                            !c.ultimo?.contenido.isNullOrBlank() -> c.ultimo!!.contenido!!
                            c.ultimo?.viewOnce == true -> "\u2460 Foto de 1 sola vista"
                            c.ultimo?.stickerUrl != null -> if (c.ultimo!!.stickerSoundUrl != null) "\uD83D\uDD0A Sticker con sonido" else "\u2728 Sticker"
                            c.ultimo?.imageUrl != null -> "\uD83D\uDCF7 Foto"
                            else -> "Nuevo mensaje en GalveZa"
                        }
                    }
                    // The peer id, username and body are passed in the same order as the test
                    // notification above. The group flag and the sound and vibration settings come
                    // after them.
                    NotificationHelper.showMessageNotification(
                        activity,
                        c.usuario.id,
                        c.usuario.username,
                        body,
                        c.usuario.isGroup,
                        appSettings.notifSound,
                        appSettings.notifVibrate,
                    )
                }
            }
        }
    }

    // The session check: with no stored token it skips the network and ends booting. Otherwise
    // getMe validates the token, and a null result clears the token, so the login screen appears.
    LaunchedEffect(Unit) {
        if (prefs.token == null) { booting = false; return@LaunchedEffect }
        user = api.getMe()
        if (user == null) {
            prefs.token = null
        }
        booting = false
    }

    // Autologin por ticket
    LaunchedEffect(incomingTicket) {
        // The ticket is consumed before the network call, so the same ticket is not submitted a
        // second time on a later run of this effect.
        val ticket = incomingTicket ?: return@LaunchedEffect
        onConsumeTicket()
        // If consuming resets the ticket to null, this effect restarts and its own coroutine is
        // cancelled. Launching in the outer scope lets the login finish anyway.
        scope.launch {
            loginBusy = "⏳ Validando acceso mágico..."
            val me = api.loginWithTicket(ticket)
            if (me != null) {
                prefs.token = me.token; user = me.user
                notifPermitted = NotificationHelper.hasPermission(activity)
                // The permission is only requested when notifications are enabled in settings and
                // are not already granted.
                if (!notifPermitted && appSettings.notifEnabled) {
                    requestNotifPermission()
                }
            } else {
                loginError = "Acceso mágico expirado o usado. Genera uno nuevo desde el panel web."
            }
            loginBusy = null
        }
    }

    // Abrir el chat del peer indicado (si ya tenemos la conversación).
    LaunchedEffect(incomingOpenPeerId, conversations) {
        val pid = incomingOpenPeerId ?: return@LaunchedEffect
        // The peer id is consumed only when a matching conversation exists. Until then the request
        // stays pending for the next run.
        val c   = conversations.find { it.usuario.id == pid }
        if (c != null) {
            activePeer = c.usuario
            onConsumeOpenPeerId()
        }
        // Si aún no están las conversaciones, el efecto volverá a
        // correr cuando cambie `conversations` y la encontrará.
    }

    // The loop stops when logout sets the user to null: the key changes, this coroutine is
    // cancelled, and the restarted effect returns at once. Timing: a list refresh runs every 4 s,
    // stories every 4th tick (16 s), and presence plus friends every 6th tick (24 s).
    LaunchedEffect(user?.id) {
        if (user == null) return@LaunchedEffect
        // The first refresh is a foreground call, so it sends no notifications. Seeding happens on
        // the first background tick, 4 s later.
        refreshLists()
        friends = api.getFriends()
        stickers = api.getStickers()
        stories = api.getStories()
        api.pingPresence()
        var tick = 0
        while (user != null) {
            delay(4000)
            tick++
            refreshLists(isBackground = true)
            if (tick % 4 == 0) stories = api.getStories()
            if (tick % 6 == 0) { api.pingPresence(); friends = api.getFriends() }
        }
    }

    // This is keyed on both ids. Switching to another peer cancels the old loop and starts a new
    // one for the new peer.
    LaunchedEffect(user?.id, activePeer?.id) {
        val peer = activePeer ?: return@LaunchedEffect
        val myId = user?.id ?: return@LaunchedEffect
        loadingMsgs = true
        // The list is cleared first, so the previous peer's messages are not shown while the new
        // ones load.
        activeMessages = emptyList()
        // A since-id of 0 fetches the initial page. The read receipts setting is sent along with
        // each fetch.
        val (initial, streak, risk) = api.getMessages(peer.id, 0L, appSettings.readReceipts)
        activeMessages = initial; activeStreakDays = streak; activeStreakRisk = risk
        var lastId = initial.maxOfOrNull { it.id } ?: 0L
        // Storing the newest id as the notified pointer keeps the list poll from notifying about
        // messages that were already shown in this chat.
        if (lastId > 0) prefs.setLastNotifiedMsgId(peer.id, lastId)
        loadingMsgs = false

        // This polls every 2 s, with lastId as the cursor. The loop condition also ends it when
        // the chat closes or the user logs out.
        while (activePeer?.id == peer.id && user != null) {
            delay(2000)
            val (newMsgs, s, rk) = api.getMessages(peer.id, lastId, appSettings.readReceipts)
            // The streak values are updated on every poll, even when there are no new messages.
            activeStreakDays = s; activeStreakRisk = rk
            if (newMsgs.isNotEmpty()) {
                // Messages that onSend, onSendSticker and onReply append locally also come back
                // from the poll, because lastId does not include them. Example: with lastId 500
                // and a local send of 501, the poll returns 501 and 502, and only 502 is appended.
                val existingIds = activeMessages.map { it.id }.toSet()
                val uniqueNewMsgs = newMsgs.filter { it.id !in existingIds }

                if (uniqueNewMsgs.isNotEmpty()) {
                    activeMessages = activeMessages + uniqueNewMsgs
                    // The cursor is the maximum over the whole list, so it also moves past the
                    // messages that were appended locally.
                    lastId = activeMessages.maxOfOrNull { it.id } ?: lastId
                    // el chat está abierto: marca el último mensaje visto para no re-notificarlo al cerrarlo
                    prefs.setLastNotifiedMsgId(peer.id, lastId)
                    val fromThem = uniqueNewMsgs.filter { it.remitenteId != myId }
                    // Only messages from other people count as received.
                    if (fromThem.isNotEmpty()) { prefs.recordMessagesReceived(fromThem.size); networkVersion++ }
                    if (appSettings.autoSavePhotosToGallery) {
                        fromThem.forEach {
                            val url = it.imageUrl
                            // View-once photos and photos already saved are skipped. The message
                            // id is marked before the save is launched, so a later poll cannot
                            // start a second save of the same photo.
                            if (!url.isNullOrBlank() && !it.viewOnce && !prefs.wasPhotoAutoSaved(it.id)) {
                                prefs.markPhotoAutoSaved(it.id); scope.launch { autoSavePhotoToGallery(activity, url) }
                            }
                        }
                    }
                    // At most one sticker sound plays per batch: the one from the newest message,
                    // and only if someone else sent it.
                    val newestMsg = uniqueNewMsgs.last()
                    if (!newestMsg.stickerSoundUrl.isNullOrBlank() && newestMsg.remitenteId != myId) {
                        SoundPlayer.play(newestMsg.stickerSoundUrl)
                    }
                }
            }
        }
    }

    // The splash screen, drawn while the session check runs. The return skips the rest of the
    // composition.
    if (booting) {
        Box(Modifier.fillMaxSize().background(XtreamColors.BgRoot), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Image(
                    painter = painterResource(R.mipmap.ic_launcher),
                    contentDescription = "GalveZa",
                    modifier = Modifier.size(92.dp).clip(RoundedCornerShape(24.dp))
                )
                Spacer(Modifier.height(18.dp)); CircularProgressIndicator(color = XtreamColors.PurpleBright)
            }
        }
        return
    }

    val currentUser = user
    // With no signed-in user, only the login screen is shown.
    if (currentUser == null) {
        // Every action sets a progress message and clears the old error before it runs. Only a
        // successful phone code check stores the token and sets the user. The register and demo
        // actions only report failure here.
        LoginScreen(
            busyMessage = loginBusy, error = loginError, 
            onRegister = { scope.launch { loginBusy = "📝 Sincronizando registro..."; loginError = null; if (!api.registerStep1()) loginError = "No se pudo crear la cuenta."; loginBusy = null } },
            onTest10 = { scope.launch { loginBusy = "🧪 Sincronizando acceso de prueba..."; loginError = null; if (!api.registerStep10()) loginError = "Usuario demo ocupado."; loginBusy = null } },
            onRequestOtp = { cc, phone, cb -> scope.launch { loginBusy = "📤 Iniciando verificación..."; loginError = null; val (ok, msg) = api.requestPhoneCode(cc, phone); cb(ok, msg); loginBusy = null } },
            onVerifyOtp = { cc, phone, code, username -> scope.launch { loginBusy = "🔐 Verificando identidad criptográfica..."; loginError = null; val res = api.verifyPhoneCode(cc, phone, code, username); if (res != null) { prefs.token = res.token; user = res.user } else loginError = "El código de verificación es incorrecto o expiró." ; loginBusy = null } },
            onClearError = { loginError = null }
        )
        return
    }

    activePeer?.let { peer ->
        val currentStyle = remember(peer.id, chatStyleVersion) { prefs.getChatStyle(peer.id) }
        // In the callbacks below, a sticker send appends the message and records the sticker's
        // size as received bytes. A view-once tap on one's own message only shows a snackbar. For
        // other messages a null URL removes the message locally. A style change with forAll saves
        // under the null key, which is the default style. A streak save refreshes the lists when
        // it succeeds.
        Scaffold(
            containerColor = XtreamColors.BgRoot,
            snackbarHost = { SnackbarHost(snackbar) { data -> Snackbar(data, shape = RoundedCornerShape(14.dp), containerColor = XtreamColors.BgCardElevated, contentColor = XtreamColors.TextPrimary) } }
        ) { _ ->
            ChatRoomScreen(
                currentUser = currentUser, peer = peer, messages = activeMessages, loadingMsgs = loadingMsgs, streakDays = activeStreakDays, streakRiskBlink = activeStreakRisk, stickers = stickers, chatStyle = currentStyle, sending = sending, onClose = { activePeer = null; scope.launch { refreshLists() } },
                onSend = { text, imageUri, isVO, onDone -> scope.launch { 
                    // The finally block runs even on the early return after a failed upload, so
                    // the sending flag cannot stay set.
                    sending = true; try {
                        // With prefetchApi on, the image is uploaded and the server URL is sent. A
                        // failed upload abandons the whole send. With it off, the result of
                        // cacheImageLocally is used instead.
                        val imageUrl = imageUri?.let { uri ->
                            if (appSettings.prefetchApi) { val uploadedUrl = api.uploadMediaAsset(uri); if (uploadedUrl == null) { snackbar.showSnackbar("No se pudo subir la foto."); return@launch }; uploadedUrl } else cacheImageLocally(activity, uri)
                        }
                        // The message carries the text, the image URL (which may be null) and the
                        // view-once flag.
                        val sent = api.sendMessage(peer.id, text, imageUrl, isVO)
                        // On failure onDone is still called, but nothing is appended.
                        if (sent != null) { 
                            activeMessages = activeMessages + sent; onDone(); refreshLists()
                            // Only the text's UTF-8 size is counted. For example, "hola" counts as
                            // 4 bytes and "ñ" as 2. Blank text counts as 0, and image bytes are
                            // not counted.
                            prefs.recordMessageSent(text.takeIf { it.isNotBlank() }?.toByteArray(Charsets.UTF_8)?.size?.toLong() ?: 0L, 0L); networkVersion++
                        } else onDone()
                    } finally { sending = false }
                } },
                onSendSticker = { st -> scope.launch { val sent = api.sendSticker(peer.id, st.id); if (sent != null) { activeMessages = activeMessages + sent; prefs.recordMessageSent(0L, st.sizeBytes); networkVersion++; refreshLists() } else snackbar.showSnackbar("⚠️ Error al enviar sticker.") } },
                onViewOnce = { m, onUrl -> if (m.remitenteId == currentUser.id) scope.launch { snackbar.showSnackbar("🔒 Monitor: Los destinatarios protegen tu privacidad.") } else scope.launch { val url = api.requestDecryptImage(peer.id, m.id); if (url != null) onUrl(url) else { activeMessages = activeMessages.filter { it.id != m.id }; snackbar.showSnackbar("🔐 Foto autodestruida.", duration = SnackbarDuration.Long) } } },
                onReply = { msg, quoted -> scope.launch { val sent = api.replyToMessage(msg.id, quoted)?.message; if (sent != null) { activeMessages = activeMessages + sent; prefs.recordMessageSent(quoted.toByteArray(Charsets.UTF_8).size.toLong(), 0L); refreshLists() } } },
                onChatStyleChange = { style, forAll -> prefs.saveChatStyle(if (forAll) null else peer.id, style); chatStyleVersion++ },
                onDecryptCallback = { value, cb -> scope.launch { cb(api.decryptCallback(value)) } },
                onSaveStreak = { step -> scope.launch { val res = api.saveStreak(step); if (res == null) snackbar.showSnackbar("No se pudo registrar racha.") else refreshLists() } }
            )
        }
        return
    }

    // This counts stories from other people that have unseen items. The result feeds the Estados
    // badge.
    val unseenStories = remember(stories) { stories.count { !it.isMe && it.hasUnseen } }
    val currentDefaultStyle = remember(chatStyleVersion) { prefs.getChatStyle(null) }
    // The stats are re-read from prefs only when networkVersion changes.
    val usageStats = remember(networkVersion) { prefs.getUsageStats() }

    Scaffold(
        containerColor = XtreamColors.BgRoot,
        topBar = {
            TopAppBar(
                title = { Column { Text("GALVEZA", color = XtreamColors.PurpleBright, fontSize = 22.sp, fontWeight = FontWeight.Black, letterSpacing = 1.6.sp); Text(currentUser.resumen, color = XtreamColors.TextSecondary, fontSize = 12.sp) } },
                actions = { Row(verticalAlignment = Alignment.CenterVertically) {
                        // The mode badge is shown only when the profile has a non-null mode.
                        currentUser.modo?.let { Box(Modifier.padding(end = 8.dp).clip(RoundedCornerShape(20.dp)).background(XtreamColors.PurplePrimary).padding(horizontal = 8.dp, vertical = 3.dp)) { Text(it, color = XtreamColors.PurpleBright, fontSize = 9.sp, fontWeight = FontWeight.Black) } }
                        // On a settings subpage a back arrow returns to the menu. On the friends
                        // tab an add button opens the compose sheet instead.
                        if (currentTab == MainTab.SETTINGS && settingsPage != SettingsPage.MENU) IconButton(onClick = { settingsPage = SettingsPage.MENU }) { Icon(painterResource(R.drawable.ic_arrow_back), null, tint = Color.White) }
                        else if (currentTab == MainTab.FRIENDS) IconButton(onClick = { showCompose = true }) { Icon(painterResource(R.drawable.ic_person_add), null, tint = XtreamColors.PurpleBright) }
                    } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = XtreamColors.BgRoot, titleContentColor = Color.White)
            )
        },
        bottomBar = {
            NavigationBar(containerColor = XtreamColors.BgSurface, tonalElevation = 0.dp) {
                // The unread badge appears only when the total is above zero.
                NavigationBarItem(
                    selected = currentTab == MainTab.CHATS, onClick = { currentTab = MainTab.CHATS },
                    label = { Text("Chats", fontSize = 10.sp) }, icon = { BadgedBox(badge = { if (totalUnread > 0) Badge(containerColor = XtreamColors.RoseDanger) { Text(totalUnread.toString()) } }) { Icon(painterResource(R.drawable.ic_chat), null) } }
                )
                // Selecting this tab also fetches stories at once, without waiting for the 16 s
                // poll.
                NavigationBarItem(
                    selected = currentTab == MainTab.STORIES, onClick = { currentTab = MainTab.STORIES; scope.launch { stories = api.getStories() } },
                    label = { Text("Estados", fontSize = 10.sp) }, icon = { BadgedBox(badge = { if (unseenStories > 0) Badge(containerColor = XtreamColors.PurplePrimary) { Text(unseenStories.toString(), color = Color.White) } }) { Icon(painterResource(R.drawable.ic_auto_awesome), null) } }
                )
                NavigationBarItem(selected = currentTab == MainTab.FRIENDS, onClick = { currentTab = MainTab.FRIENDS }, label = { Text("Amigos", fontSize = 10.sp) }, icon = { Icon(painterResource(R.drawable.ic_group), null) })
                NavigationBarItem(selected = currentTab == MainTab.SETTINGS, onClick = { currentTab = MainTab.SETTINGS }, label = { Text("Perfil", fontSize = 10.sp) }, icon = { Icon(painterResource(R.drawable.ic_settings), null) })
            }
        },
        snackbarHost = { SnackbarHost(snackbar) { data -> Snackbar(data, shape = RoundedCornerShape(14.dp), containerColor = XtreamColors.BgCardElevated, contentColor = XtreamColors.TextPrimary) } }
    ) { innerPadding ->
        when (currentTab) {
            // The archive and pin toggles use list membership to choose between adding and
            // removing. Each one updates the state and prefs together.
            MainTab.CHATS -> ChatsListTab(innerPadding, conversations, archivedIds, pinnedIds, { conv -> activePeer = conv.usuario }, { conv -> if (conv.usuario.id in archivedIds) { archivedIds = archivedIds - conv.usuario.id; prefs.removeArchivedPeer(conv.usuario.id) } else { archivedIds = archivedIds + conv.usuario.id; prefs.archivePeer(conv.usuario.id) } }, { conv -> if (conv.usuario.id in pinnedIds) { pinnedIds = pinnedIds - conv.usuario.id; prefs.removePinnedPeer(conv.usuario.id) } else { pinnedIds = pinnedIds + conv.usuario.id; prefs.pinPeer(conv.usuario.id) } })
            
            // After a story is added, both the stories and the conversation lists are reloaded.
            // After a delete, only the stories are reloaded.
            MainTab.STORIES -> StoriesScreen(innerPadding, stories, { m -> scope.launch { api.addStoryMedia(m); stories = api.getStories(); refreshLists() } }, { sid, txt -> scope.launch { api.deleteStory(sid, txt); stories = api.getStories() } })
            
            MainTab.FRIENDS -> FriendsScreen(innerPadding, friends, { peer -> activePeer = peer }, { showCompose = true })
            
            // Logout calls the server, then clears prefs, then sets the user to null. That last
            // step stops the polling loop and brings back the login screen.
            MainTab.SETTINGS -> SettingsScreen(
                modifier = Modifier.padding(innerPadding).fillMaxSize(), currentPage = settingsPage, onNavigate = { settingsPage = it }, user = currentUser, appSettings = appSettings, usageStats = usageStats, defaultChatStyle = currentDefaultStyle, notifGranted = notifPermitted,
                onSaveSettings = { appSettings = it; prefs.saveAppSettings(it) },
                onDefaultChatStyleChange = { prefs.saveChatStyle(null, it); chatStyleVersion++ },
                onResetStats = { prefs.resetUsageStats(); networkVersion++ }, onLogout = { scope.launch { api.logout(); prefs.clearAll(); user = null } },
                onNotifAction = { type ->
                    when (type) {
                        "request"  -> requestNotifPermission()
                        "settings" -> {
                            // This opens the system notification settings page for this app's
                            // package.
                            activity.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                                putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                            })
                        }
                    }
                }
            )
        }
    }

    // The compose sheet is drawn on top of whichever tab is showing.
    if (showCompose) {
        ComposeSheet(
            friends = friends,
            onDismiss = { showCompose = false },
            onOpenChat = { activePeer = it },
            onCreateGroup = { name, ids ->
                scope.launch {
                    val groupId = api.createGroup(name, ids)
                    // A null result means the group was not created, and only a snackbar is shown.
                    if (groupId == null) {
                        snackbar.showSnackbar(
                            "No se pudo crear el grupo."
                        )
                    } else {
                        refreshLists()
                        // The new group is found by searching its trimmed name and matching the
                        // returned id. If no match is found, no chat opens and no snackbar is
                        // shown.
                        val created = api.searchGroups(
                            name.trim()
                        ).firstOrNull {
                            it.id == groupId
                        }
                        if (created != null) {
                            activePeer = created
                            // The member count adds one to the selected ids, so picking 3 friends
                            // reports 4 members.
                            snackbar.showSnackbar(
                                "🎉 Grupo \"${created.username}\" creado con ${ids.size + 1} miembros."
                            )
                        }
                    }
                }
            }
        )
    }
}
