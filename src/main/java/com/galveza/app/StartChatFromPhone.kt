/*
 * Opens a chat from a country code and phone number. The API resolves the pair to a peer, which
 * becomes activePeer, and then refreshLists is called with the shared state holders and false. A
 * failed lookup only shows its message, or a fallback, in a snackbar.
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

suspend fun startChatFromPhone(
    api: XtreamApi,
    cc: String,
    ph: String,
    activePeer: MutableState<ChatPeer?>,
    prefs: PrefsStore,
    activity: ComponentActivity,
    conversations: MutableState<List<ConversationItem>>,
    totalUnread: MutableState<Int>,
    notifGranted: MutableState<Boolean>,
    appSettings: MutableState<AppSettings>,
    snackbarHostState: SnackbarHostState
) {
    val res = api.startChatByPhone(cc, ph)
    if (res.isSuccess) {
        // Set before refreshLists so the call receives the new peer in activePeer.
        activePeer.value = res.getOrThrow()
        refreshLists(
            api,
            prefs,
            activity,
            conversations,
            totalUnread,
            notifGranted,
            appSettings,
            activePeer,
            false
        )
    }
    // This is null on success, so only a failed lookup reaches the snackbar.
    res.exceptionOrNull()?.let {
        snackbarHostState.showSnackbar(it.message ?: "Número no encontrado")
    }
}
