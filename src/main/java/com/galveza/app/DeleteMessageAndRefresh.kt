/*
 * Deletes one message on the server. Only when the API reports success does it drop that message
 * from the open chat and reload the conversation lists through refreshLists. A false result leaves
 * all local state unchanged.
 */
package com.galveza.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import com.galveza.app.data.AppSettings
import com.galveza.app.data.ChatPeer
import com.galveza.app.data.ConversationItem
import com.galveza.app.data.DirectMessage
import com.galveza.app.data.PrefsStore
import com.galveza.app.data.XtreamApi

suspend fun deleteMessageAndRefresh(
    api: XtreamApi, openPeer: ChatPeer, msg: DirectMessage, scope: String,
    activeMessages: MutableState<List<DirectMessage>>,
    prefs: PrefsStore, activity: ComponentActivity,
    conversations: MutableState<List<ConversationItem>>,
    totalUnread: MutableState<Int>, notifGranted: MutableState<Boolean>,
    appSettings: MutableState<AppSettings>, activePeer: MutableState<ChatPeer?>,
) {
    // The scope value is passed through to the API unchanged.
    val deleted = api.deleteMessage(openPeer.id, msg.id, scope)
    if (deleted) {
        // Every entry whose id equals msg.id is removed, including duplicates.
        activeMessages.value = activeMessages.value.filter { it.id != msg.id }
        refreshLists(api, prefs, activity, conversations, totalUnread, notifGranted, appSettings, activePeer, false)
    }
}
