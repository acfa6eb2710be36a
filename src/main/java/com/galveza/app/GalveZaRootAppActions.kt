/*
 * The root's callback bodies that FilePicked and ConversationDeleteConfirmed forward to. Each one
 * launches its helper on the given scope: a picked photo becomes a photo story, and a conversation
 * whose deletion was confirmed is deleted on the server.
 */
package com.galveza.app

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galveza.app.data.AppSettings
import com.galveza.app.data.ChatPeer
import com.galveza.app.data.ConversationItem
import com.galveza.app.data.PrefsStore
import com.galveza.app.data.StoryGroup
import com.galveza.app.data.XtreamApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object GalveZaRootAppActions {
    // Publica la foto elegida como estado; sin archivo solo cierra el editor.
    fun onFilePicked(
        scope: CoroutineScope, api: XtreamApi, activity: ComponentActivity, snackbarHostState: SnackbarHostState,
        appSettings: MutableState<AppSettings>, storyGroups: MutableState<List<StoryGroup>>,
        uri: Uri?, caption: String, onDone: () -> Unit,
    ) {
        if (uri == null) { onDone(); return }
        scope.launch { publishPhotoStory(api, activity, uri, onDone, snackbarHostState, caption, appSettings, storyGroups) }
    }

    // Borra la conversación confirmada y limpia sus marcas de archivado y fijado.
    fun onConversationDeleteConfirmed(
        scope: CoroutineScope, api: XtreamApi, prefs: PrefsStore, snackbarHostState: SnackbarHostState,
        archivedPeers: MutableState<Set<String>>, pinnedPeers: MutableState<Set<String>>, activity: ComponentActivity,
        conversations: MutableState<List<ConversationItem>>, totalUnread: MutableState<Int>,
        notifGranted: MutableState<Boolean>, appSettings: MutableState<AppSettings>, activePeer: MutableState<ChatPeer?>,
        peer: ChatPeer,
    ) {
        scope.launch {
            deleteConversation(api, peer, prefs, snackbarHostState, archivedPeers, pinnedPeers, activity,
                conversations, totalUnread, notifGranted, appSettings, activePeer)
        }
    }
}
