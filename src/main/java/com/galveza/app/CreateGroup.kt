/*
 * Creates a group with the given name and member ids through the API; on success it reloads the
 * conversation lists, opens the new group when the API returns one, and confirms with a snackbar,
 * otherwise it shows the error message.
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

suspend fun createGroup(
    api: XtreamApi,
    name:            String,
    ids:             List<String>,
    snackbarHostState: SnackbarHostState,
    prefs:           PrefsStore,
    activity:        ComponentActivity,
    conversations:   MutableState<List<ConversationItem>>,
    totalUnread:     MutableState<Int>,
    notifGranted:    MutableState<Boolean>,
    appSettings:     MutableState<AppSettings>,
    activePeer:      MutableState<ChatPeer?>
) {
    // The success value may be null, so the lists are still refreshed even when no group peer
    // comes back to open.
    api.createGroup(name, ids).onSuccess { peer ->
        refreshLists(api, prefs, activity, conversations, totalUnread,
            notifGranted, appSettings, activePeer, false)
        // Abrir el grupo recién creado
        if (peer != null) activePeer.value = peer
        snackbarHostState.showSnackbar("✅ Grupo \"$name\" creado")
    }.onFailure { e ->
        snackbarHostState.showSnackbar(e.message ?: "Error creando grupo")
    }
}
