/*
 * Builds the whole app screen in Compose: it restores a saved session, signs in by ticket or phone
 * code, and then polls the server for conversations, friends, stories and the open chat. The
 * composable draws a splash, the login screen, one chat room, or the tabbed main screen, chosen in
 * that order by early returns. All state lives in remembered MutableState holders inside this one
 * composable, which hands them to RootAppContent and the top-level helpers, and changes to that
 * state drive the effects. Setting the user starts the list polling loop, and
 * setting an active peer starts the message polling loop. Background refreshes post notifications,
 * and they keep a per-peer last-notified message id in PrefsStore so that each message is
 * announced once. The caller passes in a pending ticket and a pending peer id, each with a
 * callback that the effects call once they act on the value.
 */
package com.galveza.app

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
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
import com.galveza.app.notifications.MessageSyncWorker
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
    val statsVersion = remember { mutableStateOf(0) }; var networkVersion by statsVersion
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
    val userState = remember { mutableStateOf<UserProfile?>(null) }; var user by userState
    // A non-null value is the progress text that LoginScreen shows while a login action runs. Each
    // action sets it back to null when it ends.
    val loginBusyState = remember { mutableStateOf<String?>(null) }; val loginBusy by loginBusyState
    val loginErrorState = remember { mutableStateOf<String?>(null) }; var loginError by loginErrorState
    
    val currentTabState = remember { mutableStateOf(MainTab.CHATS) }; val currentTab by currentTabState
    val settingsPageState = remember { mutableStateOf(SettingsPage.MENU) }; var settingsPage by settingsPageState

    val conversationsState = remember { mutableStateOf<List<ConversationItem>>(emptyList()) }; val conversations by conversationsState
    val totalUnreadState = remember { mutableStateOf(0) }
    val friendsState = remember { mutableStateOf<List<ChatPeer>>(emptyList()) }; var friends by friendsState
    var stickers by remember { mutableStateOf(StickersBundle()) }
    val storiesState = remember { mutableStateOf<List<StoryGroup>>(emptyList()) }; var stories by storiesState
    // These three are loaded from prefs only once. Every later change writes both the state and
    // prefs, so the two stay in step. The holders themselves go to RootAppContent and the helpers.
    val archivedIds = remember { mutableStateOf(prefs.getArchivedPeers()) }
    val pinnedIds = remember { mutableStateOf(prefs.getPinnedPeers()) }
    val appSettingsState = remember { mutableStateOf(prefs.getAppSettings()) }; val appSettings by appSettingsState
    
    // While this is non-null, the chat room replaces the main screen. Its id is also a key of the
    // message polling effect.
    val activePeerState = remember { mutableStateOf<ChatPeer?>(null) }; var activePeer by activePeerState
    val activeMessagesState = remember { mutableStateOf<List<DirectMessage>>(emptyList()) }; var activeMessages by activeMessagesState
    var loadingMsgs by remember { mutableStateOf(false) }
    var activeStreakDays by remember { mutableStateOf(0) }
    var activeStreakRisk by remember { mutableStateOf(false) }
    val sendingState = remember { mutableStateOf(false) }; val sending by sendingState
    val composeOpen = remember { mutableStateOf(false) }; var showCompose by composeOpen
    
    val styleVersion = remember { mutableStateOf(0) }; var chatStyleVersion by styleVersion
    // This starts as a snapshot of the permission. It is re-checked after the permission dialog,
    // after a ticket login, and on older Android when a request is made.
    val notifGranted = remember { mutableStateOf(NotificationHelper.hasPermission(activity)) }

    // FLAG_SECURE global mientras la app esté abierta, según el toggle de Seguridad.
    LaunchedEffect(appSettings.screenSecurity) {
        if (appSettings.screenSecurity) activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    // The result combines the dialog answer with a fresh check, so the permission counts as
    // granted if either one says so. The snackbar then reports the final state.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        NotifPermissionResultCallback(activity, scope, notifGranted, snackbar, appSettingsState)
    )

    // The list refresh lives at top level (RefreshListsForeground.kt) and works on the holders.
    // Foreground calls stop after the fetch; background calls, made from the polling loop, also
    // run the notification logic.
    suspend fun refreshLists(isBackground: Boolean = false) = com.galveza.app.refreshLists(
        api, prefs, activity, conversationsState, totalUnreadState, notifGranted, appSettingsState, activePeerState, isBackground
    )

    // The session check: with no stored token it skips the network and ends booting. Otherwise
    // getMe validates the token, and a null result clears the token, so the login screen appears.
    LaunchedEffect(Unit) {
        if (prefs.token == null) { booting = false; return@LaunchedEffect }
        user = api.getMe()
        if (user == null) {
            prefs.setToken(null)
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
        // completeLogin stores the token, sets the user and asks for the notification permission
        // when it is still missing; a failure becomes the login error.
        scope.launch {
            completeLogin(api, ticket, loginBusyState, loginErrorState, prefs, userState, notifGranted, notifLauncher, activity, appSettingsState)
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
            val (newMsgs, newStreak, newRisk) = api.getMessages(peer.id, lastId, appSettings.readReceipts)
            // The streak values are updated on every poll, even when there are no new messages.
            activeStreakDays = newStreak; activeStreakRisk = newRisk
            if (newMsgs.isNotEmpty()) {
                // Messages that onSend and onSendSticker append locally also come back
                // from the poll, because lastId does not include them. Example: with lastId 500
                // and a local send of 501, the poll returns 501 and 502, and only 502 is appended.
                val existingIds = activeMessages.map { it.id }.toSet()
                val uniqueNewMsgs = newMsgs.filter { it.id !in existingIds }

                if (uniqueNewMsgs.isNotEmpty()) {
                    activeMessages = activeMessages + uniqueNewMsgs
                    // The cursor is the newest id this poll returned, not the list's maximum, so a
                    // local send with a higher id can't skip a message the poll has not seen yet.
                    lastId = newMsgs.maxOf { it.id }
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
                                prefs.markPhotoAutoSaved(it.id); scope.launch { saveImageFromUrl(activity, url) }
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
        // successful ticket or phone code check stores the token and sets the user. Discord and
        // Patreon open the provider in the browser; the ticket comes back through incomingTicket.
        LoginScreen(
            status = loginBusy, error = loginError,
            onDiscordLogin = { scope.launch { loginWithDiscord(api, loginBusyState, activity, loginErrorState) } },
            onPatreonLogin = { scope.launch { patreonLogin(api, loginBusyState, activity, loginErrorState) } },
            onRequestPhoneCode = { cc, phone, cb -> scope.launch { sendPhoneCode(api, cc, phone, loginBusyState, cb, loginErrorState) } },
            onVerifyPhoneCode = PhoneLoginSubmitCallback(scope, api, loginBusyState, prefs, userState, loginErrorState),
            onClearError = { loginError = null }
        )
        return
    }

    activePeer?.let { peer ->
        val currentStyle = remember(peer.id, chatStyleVersion) { prefs.getChatStyle(peer.id) }
        // In the callbacks below, a sent message or sticker is appended and recorded in the usage
        // stats. A view-once tap on one's own message only shows a snackbar; for other messages
        // the photo is opened once and marked as seen. A style change with forAll saves under the
        // null key, which is the default style. Leaving a group closes the chat.
        Scaffold(
            containerColor = XtreamColors.BgRoot,
            snackbarHost = { SnackbarHost(snackbar) { data -> Snackbar(data, shape = RoundedCornerShape(14.dp), containerColor = XtreamColors.BgCardElevated, contentColor = XtreamColors.TextPrimary) } }
        ) { _ ->
            ChatRoomScreen(
                currentUser = currentUser, peer = peer, messages = activeMessages, loadingMsgs = loadingMsgs, streakDays = activeStreakDays, streakRiskBlink = activeStreakRisk, stickers = stickers, chatStyle = currentStyle, sending = sending,
                onClose = { activePeer = null; scope.launch { refreshListsForeground(api, prefs, activity, conversationsState, totalUnreadState, notifGranted, appSettingsState, activePeerState) } },
                onSend = { text, imageUri, viewOnce, onDone -> scope.launch { sendChatMessage(api, activity, snackbar, peer, text, imageUri, viewOnce, sendingState, appSettingsState, prefs, activeMessagesState, statsVersion, conversationsState, totalUnreadState, notifGranted, activePeerState, onDone) } },
                onSendSticker = { sticker -> scope.launch { sendStickerMessage(api, peer, sticker, prefs, activeMessagesState, statsVersion, activity, conversationsState, totalUnreadState, notifGranted, appSettingsState, activePeerState, snackbar) } },
                onViewOnce = { m, onUrl -> if (m.remitenteId == currentUser.id) scope.launch { showViewOnceNotice(snackbar) } else scope.launch { openViewOnceAndShow(api, peer, m, onUrl, activeMessagesState, snackbar) } },
                onDeleteMessage = { m, alcance -> scope.launch { deleteMessageAndRefresh(api, peer, m, alcance, activeMessagesState, prefs, activity, conversationsState, totalUnreadState, notifGranted, appSettingsState, activePeerState) } },
                onSaveImage = { url -> scope.launch { saveImageFromUrl(activity, url) } },
                onLoadGroupMembers = { gid, cb -> scope.launch { loadGroupMembers(cb, api, gid) } },
                onLeaveGroup = { gid -> scope.launch { leaveGroupAndRefresh(api, gid, snackbar, activePeerState, prefs, activity, conversationsState, totalUnreadState, notifGranted, appSettingsState) } },
                onChatStyleChange = { style, forAll -> prefs.saveChatStyle(if (forAll) null else peer.id, style); chatStyleVersion++ },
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
                title = { Column { Text("GALVEZA", color = XtreamColors.PurpleBright, fontSize = 22.sp, fontWeight = FontWeight.Black, letterSpacing = 1.6.sp); Text(currentUser.displayName, color = XtreamColors.TextSecondary, fontSize = 12.sp) } },
                actions = { Row(verticalAlignment = Alignment.CenterVertically) {
                        // The subscription badge is shown only when the profile has a subscription.
                        currentUser.susEstado.takeIf { it != "No suscrito" }?.let { Box(Modifier.padding(end = 8.dp).clip(RoundedCornerShape(20.dp)).background(XtreamColors.PurplePrimary).padding(horizontal = 8.dp, vertical = 3.dp)) { Text(it, color = XtreamColors.PurpleBright, fontSize = 9.sp, fontWeight = FontWeight.Black) } }
                        // On a settings subpage a back arrow returns to the menu. On the streaks
                        // tab an add button opens the compose sheet instead.
                        if (currentTab == MainTab.SETTINGS && settingsPage != SettingsPage.MENU) IconButton(onClick = { settingsPage = SettingsPage.MENU }) { Icon(painterResource(R.drawable.ic_arrow_back), null, tint = Color.White) }
                        else if (currentTab == MainTab.STREAKS) IconButton(onClick = { showCompose = true }) { Icon(painterResource(R.drawable.ic_person_add), null, tint = XtreamColors.PurpleBright) }
                    } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = XtreamColors.BgRoot, titleContentColor = Color.White)
            )
        },
        bottomBar = {
            // Estados, Chats, Rachas and Ajustes; selecting Estados also fetches stories at once,
            // without waiting for the 16 s poll.
            NavigationBar(containerColor = XtreamColors.BgSurface, tonalElevation = 0.dp) {
                NavigationBarContent(scope, api, currentTabState, storiesState, unseenStories, totalUnreadState)(this)
            }
        },
        snackbarHost = { SnackbarHost(snackbar) { data -> Snackbar(data, shape = RoundedCornerShape(14.dp), containerColor = XtreamColors.BgCardElevated, contentColor = XtreamColors.TextPrimary) } }
    ) { innerPadding ->
        // The tab bodies write their results back into the holders; logout sets the user to null,
        // which stops the polling loop and brings back the login screen.
        RootAppContent(
            innerPadding, currentUser, scope, api, activity, prefs, currentDefaultStyle, usageStats, notifLauncher,
            currentTabState, storiesState, snackbar, appSettingsState, conversationsState, totalUnreadState,
            archivedIds, pinnedIds, activePeerState, notifGranted, composeOpen, settingsPageState, styleVersion,
            userState, friendsState, statsVersion
        )
    }

    // The compose sheet is drawn on top of whichever tab is showing.
    if (showCompose) {
        ComposeSheet(
            friends = friends,
            onDismiss = { showCompose = false },
            onOpenChat = { activePeer = it },
            // The group is created on the server, the lists are reloaded and the new group opens.
            onCreateGroup = CreateGroupCallback(scope, api, snackbar, prefs, activity, conversationsState, totalUnreadState, notifGranted, appSettingsState, activePeerState)
        )
    }
}

// The launcher activity: it creates the notification channels, schedules the background sync and
// hands GalveZaRootApp the sign-in ticket of a chatnest://auth redirect and the peer id of a
// tapped notification, on create and on each new intent.
class MainActivity : ComponentActivity() {
    private var pendingTicket by mutableStateOf<String?>(null)
    private var pendingOpenPeerId by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationHelper.ensureChannel(this)
        MessageSyncWorker.schedule(this)
        readIntent(intent)
        val prefs = PrefsStore(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = XtreamColors.PurplePrimary, onPrimary = XtreamColors.TextPrimary)) {
                GalveZaRootApp(this, prefs, pendingTicket, { pendingTicket = null }, pendingOpenPeerId, { pendingOpenPeerId = null })
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readIntent(intent)
    }

    private fun readIntent(intent: Intent?) {
        val data = intent?.data
        if (data != null && data.scheme == "chatnest" && data.host == "auth") {
            data.getQueryParameter("ticket")?.let { pendingTicket = it }
        }
        intent?.getStringExtra(NotificationHelper.EXTRA_PEER_ID)?.let { pendingOpenPeerId = it }
    }
}
