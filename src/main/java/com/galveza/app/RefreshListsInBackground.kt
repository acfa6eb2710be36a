/*
 * Runs refreshLists with the given API, store, activity and UI state, with its last Boolean
 * argument always false, so background callers need not pass it.
 */
package com.galveza.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import com.galveza.app.data.AppSettings
import com.galveza.app.data.ChatPeer
import com.galveza.app.data.ConversationItem
import com.galveza.app.data.PrefsStore
import com.galveza.app.data.XtreamApi

suspend fun refreshListsInBackground(
    api: XtreamApi,
    store: PrefsStore,
    activity: ComponentActivity,
    conversations: MutableState<List<ConversationItem>>,
    totalUnread: MutableState<Int>,
    notifGranted: MutableState<Boolean>,
    appSettings: MutableState<AppSettings>,
    activePeer: MutableState<ChatPeer>,
) {
    // The literal false is the only difference from calling refreshLists directly.
    refreshLists(api, store, activity, conversations, totalUnread, notifGranted, appSettings, activePeer, false)
}
