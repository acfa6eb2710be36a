/*
 * The root action onConversationDeleteConfirmed is adapted into a (ChatPeer) -> Unit callback. It
 * captures the scope, api, store, snackbar host, activity and the list and settings holders once.
 * On each call it forwards all of them, with the peer last, in a fixed positional order.
 */
package com.galveza.app

import com.galveza.app.data.ChatPeer

// Recibe la conversación cuyo borrado se confirmó y la delega a
// GalveZaRootAppActions.onConversationDeleteConfirmed junto con el estado capturado.
class ConversationDeleteConfirmed(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val api: com.galveza.app.data.XtreamApi,
    private val store: com.galveza.app.data.PrefsStore,
    private val snackbarHostState: androidx.compose.material3.SnackbarHostState,
    private val archivedPeers: androidx.compose.runtime.MutableState<Set<String>>,
    private val pinnedPeers: androidx.compose.runtime.MutableState<Set<String>>,
    private val activity: androidx.activity.ComponentActivity,
    private val conversations: androidx.compose.runtime.MutableState<List<com.galveza.app.data.ConversationItem>>,
    private val totalUnread: androidx.compose.runtime.MutableState<Int>,
    private val notifGranted: androidx.compose.runtime.MutableState<Boolean>,
    private val appSettings: androidx.compose.runtime.MutableState<com.galveza.app.data.AppSettings>,
    private val activePeer: androidx.compose.runtime.MutableState<ChatPeer?>,
) : (ChatPeer) -> Unit {

    /**
     * The arguments must keep the parameter order of onConversationDeleteConfirmed, which is that
     * of deleteConversation: the peer is the conversation confirmed for deletion.
     */
    override fun invoke(peer: ChatPeer) {
        GalveZaRootAppActions.onConversationDeleteConfirmed(scope, api, store, snackbarHostState, archivedPeers,
            pinnedPeers, activity, conversations, totalUnread, notifGranted, appSettings,
            activePeer, peer)
    }
}
