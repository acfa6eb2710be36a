/*
 * Packages what creating a group touches into a (String, List<String>) -> Unit function object: the
 * API, preferences, activity and snackbar host, plus the conversation, unread, permission,
 * settings and active-peer state. Each call hands all of these and its two arguments to
 * onCreateGroupRequested.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CreateGroupCallback(
    val scope: CoroutineScope,
    val api: XtreamApi,
    val snackbarHostState: SnackbarHostState,
    val prefs: PrefsStore,
    val activity: ComponentActivity,
    val conversations: MutableState<List<ConversationItem>>,
    val totalUnread: MutableState<Int>,
    val notifGranted: MutableState<Boolean>,
    val appSettings: MutableState<AppSettings>,
    val activePeer: MutableState<ChatPeer?>,
) : (String, List<String>) -> Unit {

    /**
     * The forwarded order matches the constructor order, followed by name and memberIds, so a new
     * field must go into both lists at the same position.
     */
    override fun invoke(name: String, memberIds: List<String>) {
        return onCreateGroupRequested(
            scope, api, snackbarHostState, prefs, activity,
            conversations, totalUnread, notifGranted, appSettings, activePeer,
            name, memberIds,
        )
    }
}

// A request from the compose sheet creates the group named name with the member ids in memberIds.
fun onCreateGroupRequested(
    scope: CoroutineScope,
    api: XtreamApi,
    snackbarHostState: SnackbarHostState,
    prefs: PrefsStore,
    activity: ComponentActivity,
    conversations: MutableState<List<ConversationItem>>,
    totalUnread: MutableState<Int>,
    notifGranted: MutableState<Boolean>,
    appSettings: MutableState<AppSettings>,
    activePeer: MutableState<ChatPeer?>,
    name: String,
    memberIds: List<String>,
) {
    scope.launch {
        createGroup(api, name, memberIds, snackbarHostState, prefs, activity, conversations, totalUnread, notifGranted, appSettings, activePeer)
    }
}
