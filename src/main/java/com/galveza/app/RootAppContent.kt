/*
 * RootAppContent draws the main screen body for the selected MainTab and connects each tab
 * screen's callbacks to suspend helpers launched on the caller's CoroutineScope. The caller owns
 * every MutableState. This function reads their values for display and writes new values back from
 * callbacks, so the caller recomposes when they change. Network and storage work goes through api
 * and prefs inside helpers that receive the same holders and update lists such as storyGroups,
 * conversations and user once results arrive. All feedback messages go through the shared
 * snackbarHostState.
 */
package com.galveza.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.galveza.app.data.AppSettings
import com.galveza.app.data.ChatPeer
import com.galveza.app.data.ChatStyle
import com.galveza.app.data.ConversationItem
import com.galveza.app.data.GallerySaver
import com.galveza.app.data.PrefsStore
import com.galveza.app.data.StoryGroup
import com.galveza.app.data.UsageStats
import com.galveza.app.data.UserProfile
import com.galveza.app.data.XtreamApi
import com.galveza.app.notifications.NotificationHelper
import com.galveza.app.ui.screens.ChatsTabScreen
import com.galveza.app.ui.screens.SettingsPage
import com.galveza.app.ui.screens.SettingsTabScreen
import com.galveza.app.ui.screens.StatusesTabScreen
import com.galveza.app.ui.screens.StreaksGroupsTabScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Parameters are MutableState holders rather than plain values so tab callbacks can write results
 * back to state the caller owns. currentUser is a non-null profile used only for display here,
 * while user is the nullable holder that profile, privacy and phone helpers update and logout sets
 * to null.
 */
@Suppress("ASSIGNED_VALUE_IS_NEVER_READ")
@Composable
fun RootAppContent(
    innerPadding: PaddingValues,
    currentUser: UserProfile,
    scope: CoroutineScope,
    api: XtreamApi,
    activity: ComponentActivity,
    prefs: PrefsStore,
    globalChatStyle: ChatStyle,
    usageStats: UsageStats,
    notifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    currentTab: MutableState<MainTab>,
    storyGroups: MutableState<List<StoryGroup>>,
    snackbarHostState: SnackbarHostState,
    appSettings: MutableState<AppSettings>,
    conversations: MutableState<List<ConversationItem>>,
    totalUnread: MutableState<Int>,
    archivedPeers: MutableState<Set<String>>,
    pinnedPeers: MutableState<Set<String>>,
    activePeer: MutableState<ChatPeer?>,
    notifGranted: MutableState<Boolean>,
    composeOpen: MutableState<Boolean>,
    settingsPage: MutableState<SettingsPage>,
    styleVersion: MutableState<Int>,
    user: MutableState<UserProfile?>,
    friends: MutableState<List<ChatPeer>>,
    statsVersion: MutableState<Int>
) {
    // Box fills the available space and applies the caller-supplied innerPadding, so every tab's
    // content sits inside the same insets at the top-left.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        contentAlignment = Alignment.TopStart
    ) {
        // Reading currentTab.value here makes a tab change recompose into a different screen, and
        // exactly one of the four screens is shown at a time. Adding a MainTab entry requires a
        // new branch here.
        when (currentTab.value) {
            MainTab.STATUSES -> {
                // Each status callback launches its own coroutine so the screen never blocks. The
                // helpers receive storyGroups so they can refresh the displayed list after the
                // server call.
                StatusesTabScreen(
                    user = currentUser,
                    storyGroups = storyGroups.value,
                    onCreateTextStatus = { caption, bgStyle, onDone ->
                        scope.launch {
                            // onDone is passed through so the screen learns when publishing
                            // finishes, whether it succeeds or fails.
                            publishStory(api, caption, bgStyle, onDone, snackbarHostState, storyGroups)
                        }
                    },
                    // Unlike publishing, uploading also receives activity and appSettings; FilePicked
                    // hands the photo, caption and onDone to publishPhotoStory.
                    onCreatePhotoStatus = FilePicked(scope, api, activity, snackbarHostState, appSettings, storyGroups),
                    onViewStory = { id, reaction ->
                        scope.launch {
                            // A blank reaction only marks the story as seen; both go through the
                            // same storyGroups holder, so the list reflects either change.
                            reactToStory(api, id, reaction, snackbarHostState, storyGroups)
                        }
                    },
                    onDeleteStory = { id ->
                        scope.launch {
                            deleteStoryAndNotify(api, id, snackbarHostState, storyGroups)
                        }
                    }
                )
            }

            MainTab.CHATS -> {
                // onSelectPeer writes activePeer synchronously, while onDeletePeer (a confirmed
                // delete) routes through ConversationDeleteConfirmed to deleteConversation, which also
                // receives conversations, totalUnread, notifGranted and appSettings. For archiving and
                // pinning, the set returned by prefs is stored in
                // the holder before the coroutine starts, so the list updates immediately and
                // syncing happens afterwards. showArchiveUndoSnackbar also gets prefs, peerId and
                // archivedPeers, but showPinnedSnackbar gets only the snackbar state and the flag.
                ChatsTabScreen(
                    user = currentUser,
                    peers = conversations.value,
                    totalUnread = totalUnread.value,
                    archivedPeerIds = archivedPeers.value,
                    pinnedPeerIds = pinnedPeers.value,
                    onSelectPeer = { activePeer.value = it },
                    onArchivePeer = { peerId, archived ->
                        archivedPeers.value = prefs.setPeerArchived(peerId, archived)
                        scope.launch { showArchiveUndoSnackbar(snackbarHostState, archived, prefs, peerId, archivedPeers) }
                    },
                    onPinPeer = { peerId, pinned ->
                        pinnedPeers.value = prefs.setPeerPinned(peerId, pinned)
                        scope.launch { showPinnedSnackbar(snackbarHostState, pinned) }
                    },
                    onDeletePeer = ConversationDeleteConfirmed(scope, api, prefs, snackbarHostState, archivedPeers, pinnedPeers, activity, conversations, totalUnread, notifGranted, appSettings, activePeer),
                    onReportPeer = { peer, reason ->
                        scope.launch { reportConversation(api, peer, reason, snackbarHostState) }
                    }
                )
            }

            MainTab.STREAKS -> {
                // This tab only reads conversations. It sets composeOpen to true but never resets
                // it, so closing the compose view is left to whoever reads that flag.
                StreaksGroupsTabScreen(
                    peers = conversations.value,
                    onSelectPeer = { activePeer.value = it },
                    onOpenCompose = { composeOpen.value = true }
                )
            }

            // Saving settings updates appSettings before persisting, so the UI changes even before
            // storage completes. A chat style change is saved globally with activePeerId null.
            // Because globalChatStyle arrives as a plain value, styleVersion is incremented so
            // that code keyed on it reloads the style. onResetStats bumps statsVersion in the same
            // way, because usageStats is also a plain value.
            MainTab.SETTINGS -> {
                // onClearCache returns the clearing result to the screen as the lambda's value and
                // also reports it in a snackbar. onSelectSearchUser builds a ChatPeer from the
                // search result's fields and opens it directly. The test notification uses an
                // empty peerId and the current sound and vibration settings. Logout clears the
                // token, the notification bootstrap flag, user, activePeer, conversations and
                // storyGroups. It leaves archivedPeers, pinnedPeers, friends, totalUnread and
                // appSettings as they are.
                SettingsTabScreen(
                    user = currentUser,
                    settings = appSettings.value,
                    chatStyle = globalChatStyle,
                    stats = usageStats,
                    notifPermissionGranted = notifGranted.value,
                    settingsPage = settingsPage.value,
                    onBackToMenu = { settingsPage.value = SettingsPage.MENU },
                    onOpenPage = { settingsPage.value = it },
                    onSaveSettings = { next ->
                        appSettings.value = next
                        prefs.saveAppSettings(next)
                    },
                    onChatStyleChange = { nextStyle ->
                        prefs.saveChatStyle(null, nextStyle)
                        styleVersion.value += 1
                    },
                    onSaveProfile = { displayName, bio, siteUsername, avatarUri, onDone ->
                        scope.launch { saveProfile(avatarUri, api, activity, onDone, snackbarHostState, displayName, bio, siteUsername, user) }
                    },
                    onSavePrivacy = { showOnline, allowFriends, phoneDisc, visibility ->
                        scope.launch { saveVisibility(api, showOnline, allowFriends, phoneDisc, visibility, user) }
                    },
                    onSendPhoneCode = { cc, ph, onSent ->
                        scope.launch { sendPhoneCode(api, cc, ph, onSent, snackbarHostState) }
                    },
                    onVerifyPhone = { cc, ph, code, onDone ->
                        scope.launch { verifyPhoneCode(api, cc, ph, code, onDone, snackbarHostState, user) }
                    },
                    onSearchUsers = { q, cb ->
                        scope.launch { searchUsersAndDeliver(cb, api, q) }
                    },
                    onLoadRequests = { cb ->
                        scope.launch { deliverFriendRequests(api, cb) }
                    },
                    onRespondRequest = { targetId, accion, onDone ->
                        scope.launch { performFriendAction(api, targetId, accion, onDone, snackbarHostState, friends) }
                    },
                    onChatByPhone = { cc, ph ->
                        scope.launch { startChatFromPhone(api, cc, ph, activePeer, prefs, activity, conversations, totalUnread, notifGranted, appSettings, snackbarHostState) }
                    },
                    onSelectSearchUser = { u ->
                        activePeer.value = ChatPeer(id = u.id, username = u.username, avatar = u.avatar, isCreator = u.isCreator, isOnline = u.isOnline)
                    },
                    onRequestNotif = { requestNotifPermission(notifPermLauncher, activity, notifGranted, appSettings) },
                    onTestNotification = {
                        NotificationHelper.showMessageNotification(
                            context = activity, peerId = "", title = "🔔 Prueba GalveZa",
                            body = "¡Tus notificaciones nativas de Android funcionan al 100%!",
                            sound = appSettings.value.notifSound, vibrate = appSettings.value.notifVibrate
                        )
                        scope.launch { showTestNotificationSentSnackbar(snackbarHostState) }
                    },
                    onClearCache = {
                        val cleared = GallerySaver.clearAppCache(activity)
                        scope.launch { showFreedBytesSnackbar(snackbarHostState, cleared) }
                        cleared
                    },
                    onResetStats = {
                        prefs.resetUsageStats()
                        statsVersion.value += 1
                        scope.launch { showStatsResetSnackbar(snackbarHostState) }
                    },
                    onLogout = {
                        prefs.setToken(null)
                        prefs.setNotifBootstrapped(false)
                        user.value = null
                        activePeer.value = null
                        conversations.value = emptyList()
                        storyGroups.value = emptyList()
                    }
                )
            }
        }
    }
}
