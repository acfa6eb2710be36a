/*
 * Runs refreshLists with the given API, store, activity and UI state, with its last Boolean
 * argument always false, so it reloads the lists without notifying. refreshLists itself reloads
 * the conversation list and, from the polling loop, notifies new messages once each through a
 * per-peer last-notified id in PrefsStore.
 */
package com.galveza.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import com.galveza.app.data.AppSettings
import com.galveza.app.data.ChatPeer
import com.galveza.app.data.ConversationItem
import com.galveza.app.data.PrefsStore
import com.galveza.app.data.XtreamApi
import com.galveza.app.notifications.NotificationHelper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

suspend fun refreshListsForeground(
    api: XtreamApi,
    store: PrefsStore,
    activity: ComponentActivity,
    conversations: MutableState<List<ConversationItem>>,
    totalUnread: MutableState<Int>,
    notifGranted: MutableState<Boolean>,
    appSettings: MutableState<AppSettings>,
    activePeer: MutableState<ChatPeer?>,
) {
    // The literal false is the only difference from calling refreshLists directly.
    refreshLists(api, store, activity, conversations, totalUnread, notifGranted, appSettings, activePeer, false)
}

// This fetches the conversations and the unread total and replaces both. Foreground calls stop
// there. Background calls, made from the polling loop, also run the notification logic, but
// only when permission is granted and notifications are enabled in settings.
suspend fun refreshLists(
    api: XtreamApi,
    prefs: PrefsStore,
    activity: ComponentActivity,
    conversationsState: MutableState<List<ConversationItem>>,
    totalUnreadState: MutableState<Int>,
    notifGranted: MutableState<Boolean>,
    appSettingsState: MutableState<AppSettings>,
    activePeerState: MutableState<ChatPeer?>,
    isBackground: Boolean = false,
) {
    // The holders are read and written through delegates, so the lines below work on plain names.
    var conversations by conversationsState; var totalUnread by totalUnreadState
    val notifPermitted by notifGranted; val appSettings by appSettingsState; val activePeer by activePeerState
    val (conv, unread) = api.getConversations()
    conversations = conv; totalUnread = unread
    if (isBackground && notifPermitted && appSettings.notifEnabled) {
        
        // ── SEMILLA DE NOTIFICACIONES ─────────────────────────────
        if (!prefs.isNotifBootstrapped) {
            // Primer lanzamiento: marcar todo el historial como visto, no notificar mensajes viejos
            conv.forEach { c ->
                val msgId = c.ultimo?.id ?: 0L
                // A last message id of 0 means the conversation has no last message, so
                // nothing is stored for it.
                if (msgId > 0) prefs.setLastNotifiedMsgId(c.usuario.id, msgId)
            }
            // The flag is persisted, so seeding runs on the first background cycle only.
            // Returning here means that messages already present at seeding time are never
            // notified.
            prefs.setNotifBootstrapped(true)
            return // ya sembramos todo, no hay nada que notificar en este ciclo
        }
        
        // ── CHEQUEO DE MENSAJES NUEVOS ─────────────────────
        conv.forEach { c ->
            val lastMsgId = c.ultimo?.id ?: 0L
            // Three things must hold: the conversation has a last message, it has unread
            // messages, and that message is newer than the stored pointer. Example: with a
            // stored 120, a last id of 125 and 2 unread, the code notifies and stores 125. On
            // the next cycle 125 is not greater than 125, so there is no repeat.
            if (lastMsgId > 0 && c.noLeidos > 0 && lastMsgId > prefs.getLastNotifiedMsgId(c.usuario.id)) {
                // The pointer moves forward before the open-chat check. So a message already
                // seen in the open chat is treated as handled, too.
                prefs.setLastNotifiedMsgId(c.usuario.id, lastMsgId)
                
                // No se notifica si la charla de ese remitente está abierta
                // (el puntero ya quedó actualizado para no re-notificar al cerrarla).
                if (activePeer?.id == c.usuario.id) return@forEach
                
                // With previews off the text is generic. With previews on, text content wins
                // first, then view-once, then sticker, then photo. Because of this order, a
                // view-once photo gets the view-once label and not the photo label.
                val body = if (!appSettings.notifPreview) {
                    "Tienes un mensaje nuevo"
                } else {
                    when {
                        // The double-bang is reached only after the isNullOrBlank check above
                        // returned false for the same content.
                        !c.ultimo?.contenido.isNullOrBlank() -> c.ultimo!!.contenido!!
                        c.ultimo?.viewOnce == true -> "\u2460 Foto de 1 sola vista"
                        c.ultimo?.stickerUrl != null -> if (c.ultimo!!.stickerSoundUrl != null) "\uD83D\uDD0A Sticker con sonido" else "\u2728 Sticker"
                        c.ultimo?.imageUrl != null -> "\uD83D\uDCF7 Foto"
                        else -> "Nuevo mensaje en GalveZa"
                    }
                }
                // The peer id, username and body are passed in the same order as the test
                // notification in requestNotifPermission. The group flag and the sound and vibration settings come
                // after them.
                NotificationHelper.showMessageNotification(
                    activity,
                    c.usuario.id,
                    c.usuario.username,
                    body,
                    c.usuario.isGroup,
                    appSettings.notifSound,
                    appSettings.notifVibrate,
                )
            }
        }
    }
}
