/*
 * Checks message notifications through the shadow NotificationManager, once from the running app's
 * poll and once by running MessageSyncWorker directly. The worker test calls doWork three times:
 * the first run finds only an old message and posts nothing, the second posts the new one, the
 * third posts nothing more. It then launches the activity with the notification's saved intent to
 * show the tap opens that chat.
 */
package com.galveza.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.galveza.app.notifications.MessageSyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Message notifications from the in-app poll and from the WorkManager job.
@RunWith(RobolectricTestRunner::class)
class NotificationsJobTest : AppHarness() {
    private val nm get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private fun posted() = shadowOf(nm).allNotifications
    /**
     * Reads the notification's body text, or null when it has none.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * Granted before every test so the app may post notifications at all.
     */
    @Before fun grant() = shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun inAppPollNotifiesNewMessage() {
        val me = stub.addUser("NtMe"); val peer = stub.addUser("NtPeer")
        launch(me.id).use {
            waitText("Chats")
            // The message is added only after the flag is set, so it arrives after the app's first
            // pass over existing messages.
            until(30_000) { prefs.isNotifBootstrapped }
            stub.addMessage(peer.id, me.id, "Hola NtPeer")
            until(30_000) { posted().any { it.text() == "Hola NtPeer" } }
        }
    }

    @Test
    fun workerNotifiesNewMessageOnceAndTapOpensChat() {
        val me = stub.addUser("NtWMe"); val peer = stub.addUser("NtWPeer")
        // The worker takes its session from prefs; no activity is running.
        prefs.setToken(stub.tokenFor(me.id))
        stub.addMessage(peer.id, me.id, "viejo")
        fun run() = runBlocking { TestListenableWorkerBuilder<MessageSyncWorker>(context).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), run())
        assertTrue(posted().isEmpty())
        stub.addMessage(peer.id, me.id, "nuevo NtW")
        assertEquals(ListenableWorker.Result.success(), run())
        assertEquals(listOf("nuevo NtW"), posted().map { it.text() })
        run()
        // The third run must not post "nuevo NtW" again.
        assertEquals(1, posted().size)
        // The saved intent inside the notification's PendingIntent is the one a tap would start.
        launch(me.id, shadowOf(posted().single().contentIntent).savedIntent).use {
            waitText("Mensaje"); waitText(peer.username); waitText("nuevo NtW")
        }
    }
}
