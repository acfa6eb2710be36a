/*
 * Checks single app rules by calling each function with crafted input and comparing exact outputs:
 * chat filtering and pin order, swipe release, streak tiers, text helpers, usage counters, and
 * XtreamApi parsing and error messages against the stub. FakeFrames stands in for a display frame
 * clock so Animatable runs to its end inside runBlocking without real frames.
 */
package com.galveza.app

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableStateOf
import com.galveza.app.data.ChatPeer
import com.galveza.app.data.ConversationItem
import com.galveza.app.data.XtreamApi
import com.galveza.app.data.countPureEmojis
import com.galveza.app.data.formatBytes
import com.galveza.app.data.resolveMediaUrl
import com.galveza.app.ui.screens.ChatFilter
import com.galveza.app.ui.screens.applyChatFilter
import com.galveza.app.ui.screens.streakTier
import com.galveza.app.ui.screens.swipeReleaseAction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules the jobs rest on; Robolectric runs them because PrefsStore and XtreamApi need Android.
@RunWith(RobolectricTestRunner::class)
class RulesTest : AppHarness() {

    /**
     * Builds a conversation whose id and name are both id, with no last message and empty third
     * field.
     */
    private fun item(id: String, unread: Int = 0, streak: Int = 0, group: Boolean = false) =
        ConversationItem(ChatPeer(id, id, "", isGroup = group), null, unread, streak)

    @Test
    fun chatFilterKeepsMatchesAndPutsPinnedFirst() {
        val items = listOf(item("a", unread = 2), item("b", group = true), item("c", streak = 3), item("d"))
        // ALL keeps every item; the pinned d moves to the front and the others keep their input
        // order.
        assertEquals(listOf("d", "a", "b", "c"), applyChatFilter(items, ChatFilter.ALL, setOf("d")).map { it.usuario.id })
        assertEquals(listOf("a"), applyChatFilter(items, ChatFilter.UNREAD, emptySet()).map { it.usuario.id })
        assertEquals(listOf("b"), applyChatFilter(items, ChatFilter.GROUPS, emptySet()).map { it.usuario.id })
        // Pinning a does not bring it into STREAKS; only c, with a streak of 3, passes.
        assertEquals(listOf("c"), applyChatFilter(items, ChatFilter.STREAKS, setOf("a")).map { it.usuario.id })
    }

    @Test
    fun swipeReleaseArchivesPastHalfRowStaysOpenPastRevealElseCloses() = runBlocking(FakeFrames) {
        var archived = 0
        suspend fun release(offset: Float): Float {
            val x = Animatable(offset)
            // Reveal width 200 and row width 1000; the lambda counts archive calls.
            swipeReleaseAction(x, 200f, mutableStateOf(1000f)) { archived++ }
            return x.value
        }
        // -600 is past half the 1000 row, so archive runs once and the offset springs back to 0.
        assertEquals(0f, release(-600f)); assertEquals(1, archived)
        // -100 is short of half the row but far enough to snap open to the full -200 reveal, with
        // no archive.
        assertEquals(-200f, release(-100f)); assertEquals(1, archived)
        // -80 is too short to stay open, so the row closes to 0.
        assertEquals(0f, release(-80f)); assertEquals(1, archived)
    }

    @Test
    fun streakTiersFollowDayBounds() {
        // Zero days gives no tier.
        assertNull(streakTier(0))
        // The bounds show at 7 and 30: 6 is Chispa, 7 and 29 are Fuego, 30 is Llama eterna, 100 is
        // Leyenda.
        assertEquals(listOf("Chispa", "Fuego", "Fuego", "Llama eterna", "Leyenda"),
            listOf(6, 7, 29, 30, 100).map { streakTier(it)!!.label })
    }

    @Test
    fun textHelpers() {
        // 1536 / 1024 = 1.5 KB and 5242880 / 1048576 = 5.0 MB, one decimal; 512 stays in bytes.
        assertEquals("512 B", formatBytes(512)); assertEquals("1.5 KB", formatBytes(1536)); assertEquals("5.0 MB", formatBytes(5242880))
        // The family sequence and the flag each count as one emoji, giving 3; any ordinary text
        // gives 0, as does whitespace only.
        assertEquals(3, countPureEmojis("😀 👨‍👩‍👧🇪🇸")); assertEquals(0, countPureEmojis("hola 😀")); assertEquals(0, countPureEmojis(" "))
        // A relative path is joined to BASE_URL with a slash; an absolute URL is kept as is and
        // null gives an empty string.
        assertEquals(XtreamApi.BASE_URL + "/uploads/a.jpg", resolveMediaUrl("uploads/a.jpg"))
        assertEquals("https://x.org/a.png", "https://x.org/a.png".resolveMediaUrl())
        assertEquals("", null.resolveMediaUrl())
    }

    @Test
    fun usageStatsAddUpAndReset() {
        // Starts from zero so earlier counts cannot leak into the sums.
        prefs.resetUsageStats()
        prefs.recordMessageSent(isPhoto = true); prefs.recordMessageSent(); prefs.recordMessagesReceived(3); prefs.addNetworkBytes(10, 20)
        val s = prefs.getUsageStats()
        // The photo send counts in both messagesSent and photosSent: two sends, one of them a
        // photo.
        assertEquals(listOf(2L, 1L, 0L, 3L, 10L, 20L), listOf(s.messagesSent, s.photosSent, s.stickersSent, s.messagesReceived, s.bytesSent, s.bytesReceived))
        prefs.resetUsageStats()
        assertEquals(0L, prefs.getUsageStats().messagesSent)
    }

    @Test
    fun apiParsesConversationsAndReportsServerErrors() = runBlocking {
        val me = stub.addUser("Parser"); val peer = stub.addUser("Lector")
        val group = stub.addGroup("Club", me.id, listOf(peer.id))
        stub.addMessage(peer.id, me.id, "uno"); stub.addMessage(peer.id, me.id, "dos")
        val token = stub.tokenFor(me.id)
        var traffic = 0L
        // The first lambda supplies the token; the second gets bytes sent and received per call,
        // summed here.
        val api = XtreamApi({ token }) { tx, rx -> traffic += tx + rx }
        val (items, total) = api.getConversations()
        val direct = items.single { it.usuario.id == peer.id }
        assertEquals(2, direct.noLeidos); assertEquals("dos", direct.ultimo?.contenido); assertTrue(total >= 2)
        // A group conversation is keyed as "group:" plus the group's id and flagged isGroup.
        assertTrue(items.single { it.usuario.id == "group:${group.id}" }.usuario.isGroup)
        assertTrue(traffic > 0)
        // The server's error text is passed through as the failure message.
        assertEquals("Ticket inválido o expirado.", api.exchangeTicket("nope").exceptionOrNull()?.message)
        assertFalse(api.getOAuthStartUrl("myspace").isSuccess)
        // An unknown token gives null rather than an exception.
        assertNull(XtreamApi({ "bad-token" }).getMe())
        // The file is never created, so reading it for upload fails before any request.
        val gone = android.net.Uri.fromFile(java.io.File(context.cacheDir, "borrada.jpg"))
        assertEquals("No se pudo leer la imagen.", api.uploadImage(context, gone, "hd").exceptionOrNull()?.message)
    }
}

private object FakeFrames : MonotonicFrameClock {
    private var now = 0L
    /**
     * Each frame advances the clock by 16 ms and hands the running total to onFrame, so the first
     * frame reads 16000000 ns and animations end after a fixed number of calls.
     */
    override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = onFrame(16_000_000L.also { now += it }.let { now })
}
