/*
 * The root action onChatPeerPicked is adapted into a (ChatPeer) -> Unit callback. It captures the
 * scope, api, store, snackbar host, activity and several MutableState<Any?> handles once. On each
 * call it forwards all of them, with the picked peer last, in a fixed positional order.
 */
package com.galveza.app

import com.galveza.app.data.ChatPeer

// Recibe el contacto elegido y lo delega a GalveZaRootAppActions.onChatPeerPicked junto con el estado capturado.
private class ChatPeerPicked(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val api: com.galveza.app.data.XtreamApi,
    private val store: com.galveza.app.data.PrefsStore,
    private val snackbarHostState: androidx.compose.material3.SnackbarHostState,
    private val peerState: androidx.compose.runtime.MutableState<Any?>,
    private val pickerVisible: androidx.compose.runtime.MutableState<Any?>,
    private val activity: androidx.activity.ComponentActivity,
    private val captionState: androidx.compose.runtime.MutableState<Any?>,
    private val bgStyleState: androidx.compose.runtime.MutableState<Any?>,
    private val dialogVisible: androidx.compose.runtime.MutableState<Any?>,
    private val storyGroupsState: androidx.compose.runtime.MutableState<Any?>,
    private val unreadState: androidx.compose.runtime.MutableState<Any?>,
) : (ChatPeer) -> Unit {

    /**
     * The arguments must keep the parameter order of onChatPeerPicked. Since most of the states
     * are typed Any?, swapping two of them would still compile.
     */
    override fun invoke(peer: ChatPeer) {
        GalveZaRootAppActions.onChatPeerPicked(scope, api, store, snackbarHostState, peerState,
            pickerVisible, activity, captionState, bgStyleState, dialogVisible, storyGroupsState,
            unreadState, peer)
    }
}
