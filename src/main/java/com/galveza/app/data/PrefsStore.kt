/*
 * Keeps the app's local state in one SharedPreferences file: the session token, archived and
 * pinned peer ids, AppSettings and ChatStyles (as Gson JSON), UsageStats counters, the last
 * notified message id per peer, ids of photos already auto-saved to the gallery, and whether the
 * notification check has recorded its first ids. Counter updates lock on the shared preferences
 * object, so byte counts reported from several OkHttp threads or store instances are not lost.
 */
package com.galveza.app.data

import android.content.Context
import com.google.gson.Gson

class PrefsStore(context: Context) {
    private val sp = context.applicationContext.getSharedPreferences("galveza_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    // ── Session ──────────────────────────────────────────────────────────────
    val token: String? get() = sp.getString("token", null)?.takeIf { it.isNotBlank() }
    // null removes the token (logout).
    fun setToken(token: String?) = sp.edit().putString("token", token).apply()

    // ── Archived / pinned peers ──────────────────────────────────────────────
    fun getArchivedPeers(): Set<String> = sp.getStringSet("archived", null)?.toSet() ?: emptySet()
    fun getPinnedPeers(): Set<String> = sp.getStringSet("pinned", null)?.toSet() ?: emptySet()
    // Both return the updated set so callers can put it straight into their state.
    fun setPeerArchived(peerId: String, archived: Boolean): Set<String> = toggle("archived", peerId, archived)
    fun setPeerPinned(peerId: String, pinned: Boolean): Set<String> = toggle("pinned", peerId, pinned)

    private fun toggle(key: String, id: String, on: Boolean): Set<String> = synchronized(sp) {
        val next = (sp.getStringSet(key, null)?.toSet() ?: emptySet()).let { if (on) it + id else it - id }
        sp.edit().putStringSet(key, next).apply()
        next
    }

    // ── Settings and chat styles ─────────────────────────────────────────────
    fun getAppSettings(): AppSettings = read("app_settings", AppSettings::class.java) ?: AppSettings()
    fun saveAppSettings(settings: AppSettings) = sp.edit().putString("app_settings", gson.toJson(settings)).apply()

    // A peer's own style wins, then the default style, then ChatStyle's defaults.
    fun getChatStyle(peerId: String?): ChatStyle =
        peerId?.let { read("chat_style:$it", ChatStyle::class.java) } ?: read("chat_style", ChatStyle::class.java) ?: ChatStyle()

    // A null peer sets the default style for every chat and drops the per-chat styles.
    fun saveChatStyle(activePeerId: String?, style: ChatStyle) {
        val e = sp.edit()
        if (activePeerId == null) sp.all.keys.filter { it.startsWith("chat_style:") }.forEach(e::remove)
        e.putString(if (activePeerId == null) "chat_style" else "chat_style:$activePeerId", gson.toJson(style)).apply()
    }

    // Unreadable or missing JSON gives null, so callers fall back to defaults.
    private fun <T> read(key: String, cls: Class<T>): T? =
        try { sp.getString(key, null)?.let { gson.fromJson(it, cls) } } catch (_: Exception) { null }

    // ── Usage stats ──────────────────────────────────────────────────────────
    fun getUsageStats() = UsageStats(
        bytesSent = sp.getLong("bytes_sent", 0), bytesReceived = sp.getLong("bytes_received", 0),
        messagesSent = sp.getLong("messages_sent", 0), messagesReceived = sp.getLong("messages_received", 0),
        photosSent = sp.getLong("photos_sent", 0), stickersSent = sp.getLong("stickers_sent", 0),
    )
    fun addNetworkBytes(sent: Long, received: Long) = add("bytes_sent" to sent, "bytes_received" to received)
    fun recordMessageSent(isPhoto: Boolean = false, isSticker: Boolean = false) =
        add("messages_sent" to 1L, "photos_sent" to (if (isPhoto) 1L else 0L), "stickers_sent" to (if (isSticker) 1L else 0L))
    fun recordMessagesReceived(count: Int) = add("messages_received" to count.toLong())
    fun resetUsageStats() = synchronized(sp) {
        sp.edit().apply { listOf("bytes_sent", "bytes_received", "messages_sent", "messages_received", "photos_sent", "stickers_sent").forEach { remove(it) } }.apply()
    }

    private fun add(vararg deltas: Pair<String, Long>) = synchronized(sp) {
        val e = sp.edit()
        deltas.forEach { (k, v) -> if (v != 0L) e.putLong(k, sp.getLong(k, 0) + v) }
        e.apply()
    }

    // ── Notifications and auto-saved photos ──────────────────────────────────
    fun getLastNotifiedMsgId(peerId: String): Long = sp.getLong("last_notified:$peerId", 0L)
    fun setLastNotifiedMsgId(peerId: String, msgId: Long) = sp.edit().putLong("last_notified:$peerId", msgId).apply()

    // False until the first check has recorded the current ids; cleared at each sign-in.
    val isNotifBootstrapped: Boolean get() = sp.getBoolean("notif_bootstrapped", false)
    fun setNotifBootstrapped(done: Boolean) = sp.edit().putBoolean("notif_bootstrapped", done).apply()

    fun wasPhotoAutoSaved(msgId: Long): Boolean = sp.getStringSet("auto_saved", null)?.contains(msgId.toString()) == true
    fun markPhotoAutoSaved(msgId: Long) { toggle("auto_saved", msgId.toString(), true) }
}
