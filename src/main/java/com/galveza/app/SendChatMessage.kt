/*
 * Sends one chat message to the open peer, uploading an optional photo first, and then updates
 * shared Compose state. The busy flag sendingMsg is set at the start and cleared on every exit. On
 * success the message is appended, the send is recorded in prefs, onDone is called and the shared
 * lists go to refreshLists. Any failure shows a snackbar.
 */
package com.galveza.app

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galveza.app.data.AppSettings
import com.galveza.app.data.ChatPeer
import com.galveza.app.data.ConversationItem
import com.galveza.app.data.DirectMessage
import com.galveza.app.data.PrefsStore
import com.galveza.app.data.XtreamApi
import com.galveza.app.data.uploadImageBody

suspend fun sendChatMessage(
    api: XtreamApi,
    activity: ComponentActivity,
    snackbarHostState: SnackbarHostState,
    openPeer: ChatPeer,
    txt: String,
    photoUri: Uri?,
    viewOnce: Boolean,
    sendingMsg: MutableState<Boolean>,
    appSettings: MutableState<AppSettings>,
    prefs: PrefsStore,
    activeMessages: MutableState<List<DirectMessage>>,
    statsVersion: MutableState<Int>,
    conversations: MutableState<List<ConversationItem>>,
    totalUnread: MutableState<Int>,
    notifGranted: MutableState<Boolean>,
    activePeer: MutableState<ChatPeer?>,
    onDone: () -> Unit,
) {
    sendingMsg.value = true
    val imageUrl = if (photoUri != null) {
        // The upload has to finish first because its result is passed as imageUrl. A failed
        // upload clears the busy flag and returns without sending anything.
        val up = api.uploadImageBody(activity, photoUri, appSettings.value.sendPhotoQuality)
        up.getOrElse { e ->
            sendingMsg.value = false
            snackbarHostState.showSnackbar(e.message ?: "Error subiendo foto")
            return
        }
    } else {
        ""
    }

    // viewOnce is forced to false when no image value is attached, so a text-only message is never
    // marked view-once.
    api.sendMessage(
        peerId = openPeer.id,
        content = txt,
        imageUrl = imageUrl,
        viewOnce = viewOnce && imageUrl.isNotBlank()
    ).onSuccess { sent ->
        if (activeMessages.value.none { it.id == sent.id }) {
            // The message is appended only if none with the same id is already in the list, so it
            // shows once.
            activeMessages.value = activeMessages.value + sent
        }
        prefs.recordMessageSent(imageUrl.isNotBlank())
        // statsVersion is incremented only after the send is recorded, so state that reads it sees
        // a new value once the stats have changed.
        statsVersion.value++
        onDone()
        // This runs after onDone, so the caller's completion step happens before refreshLists gets
        // the conversation, unread and peer state.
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
    }.onFailure { e ->
        snackbarHostState.showSnackbar(e.message ?: "Error al enviar")
    }
    // This is reached after both success and failure. Only the upload-failure path returns
    // earlier, and it clears the flag itself.
    sendingMsg.value = false
}
