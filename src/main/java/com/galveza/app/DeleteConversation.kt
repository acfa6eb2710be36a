/*
 * Deletes a conversation on the server; only after the server confirms does it clear the peer's
 * archived and pinned flags, reload the conversation lists and show a success snackbar, otherwise
 * it shows only an error snackbar.
 */
package com.galveza.app

import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.galveza.app.data.AppSettings
import com.galveza.app.data.ChatPeer
import com.galveza.app.data.ConversationItem
import com.galveza.app.data.PrefsStore
import com.galveza.app.data.XtreamApi

suspend fun deleteConversation(
    api: XtreamApi,
    peer: ChatPeer,
    prefs: PrefsStore,
    snackbarHostState: SnackbarHostState,
    archivedPeers: MutableState<Set<String>>,
    pinnedPeers: MutableState<Set<String>>,
    activity: ComponentActivity,
    conversations: MutableState<List<ConversationItem>>,
    totalUnread: MutableState<Int>,
    notifGranted: MutableState<Boolean>,
    appSettings: MutableState<AppSettings>,
    activePeer: MutableState<ChatPeer?>
) {
    val ok = api.deleteConversation(peer.id)
    if (ok) {
        // Each setter returns the updated set of peer ids, which replaces the matching Compose
        // state so the UI no longer shows the peer as archived or pinned.
        archivedPeers.value = prefs.setPeerArchived(peer.id, false)
        pinnedPeers.value = prefs.setPeerPinned(peer.id, false)
        refreshLists(api, prefs, activity, conversations, totalUnread, notifGranted, appSettings, activePeer, false)
        snackbarHostState.showSnackbar("Conversación borrada")
    } else {
        snackbarHostState.showSnackbar("No se pudo borrar la conversación")
    }
}
