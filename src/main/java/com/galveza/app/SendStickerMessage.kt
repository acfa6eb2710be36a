/*
 * Sends a sticker to the open peer by its id. On success it updates the same shared state as a
 * chat send: it appends the message unless one with that id is present, records a sticker send,
 * increments statsVersion and passes the lists to refreshLists. A failure shows a snackbar. Unlike
 * the chat send, there is no busy flag and no completion callback.
 */
package com.galveza.app

import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galveza.app.data.AppSettings
import com.galveza.app.data.ChatPeer
import com.galveza.app.data.ConversationItem
import com.galveza.app.data.DirectMessage
import com.galveza.app.data.PrefsStore
import com.galveza.app.data.StickerItem
import com.galveza.app.data.XtreamApi

suspend fun sendStickerMessage(
    api: XtreamApi,
    openPeer: ChatPeer,
    sticker: StickerItem,
    prefs: PrefsStore,
    activeMessages: MutableState<List<DirectMessage>>,
    statsVersion: MutableState<Int>,
    activity: ComponentActivity,
    conversations: MutableState<List<ConversationItem>>,
    totalUnread: MutableState<Int>,
    notifGranted: MutableState<Boolean>,
    appSettings: MutableState<AppSettings>,
    activePeer: MutableState<ChatPeer?>,
    snackbarHostState: SnackbarHostState,
) {
    // Only the peer id and sticker id are passed, and the appended message is the one returned in
    // the result.
    api.sendSticker(openPeer.id, sticker.id)
        .onSuccess { sent ->
            if (activeMessages.value.none { it.id == sent.id })
                // Skipped when a message with the same id already exists, which avoids duplicates.
                activeMessages.value = activeMessages.value + sent
            prefs.recordMessageSent(isSticker = true)
            statsVersion.value++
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
        .onFailure { e ->
            snackbarHostState.showSnackbar(e.message ?: "No se pudo enviar sticker")
        }
}
