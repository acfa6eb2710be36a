/*
 * Leaves a group by id. Only when the API returns true does it close the open chat, refresh the
 * lists, then confirm with a snackbar. On false nothing changes and no message is shown.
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

suspend fun leaveGroupAndRefresh(
    api: XtreamApi, gid: Int, snackbarHostState: SnackbarHostState,
    activePeer: MutableState<ChatPeer?>, prefs: PrefsStore, activity: ComponentActivity,
    conversations: MutableState<List<ConversationItem>>, totalUnread: MutableState<Int>,
    notifGranted: MutableState<Boolean>, appSettings: MutableState<AppSettings>,
) {
    if (api.leaveGroup(gid)) {
        // Cleared before refreshLists, so the refresh gets no active peer for the group just left.
        activePeer.value = null
        refreshLists(api, prefs, activity, conversations, totalUnread, notifGranted, appSettings, activePeer, false)
        snackbarHostState.showSnackbar("Saliste del grupo.")
    }
}
