/*
 * Exercises the chats tab through the UI against the stub: conversations are seeded on the server,
 * then the screen is read with has, row or the order of texts in the compose tree. Archive and pin
 * state are checked in PrefsStore, delete and report effects in the stub's messages and reports.
 * openMore is the shared way into a row's action menu, opened by a partial swipe.
 */
package com.galveza.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The chats tab: list with unread badges, filter chips, swipe-archive with undo, pin, delete, report.
@RunWith(RobolectricTestRunner::class)
class ChatsJobTest : AppHarness() {
    /**
     * Checks the current tree once and never waits; callers wrap it in until where the screen may
     * still change.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Takes the first node containing the name, so a name that is also a substring of another
     * shown text can pick the wrong row.
     */
    private fun row(name: String) = compose.onAllNodesWithText(name, substring = true)[0]

    // Drags the row partway so the "Más" / "Archivar" strip stays open, then taps "Más".
    private fun openMore(name: String) {
        waitText(name)
        // Starting 1 px inside the right edge and travelling 40% of the row width keeps the
        // release short of the half-row archive point, so the strip stays open.
        row(name).performTouchInput { swipeLeft(startX = right - 1f, endX = right - width * 0.4f) }
        // Lets the release animation settle before the strip's button is tapped.
        compose.waitForIdle()
        click("Más")
    }

    @Test
    fun conversationsShowUnreadBadgeAndFilter() {
        val me = stub.addUser("chUnreadMe"); val a = stub.addUser("chUnreadA"); val b = stub.addUser("chUnreadB")
        stub.befriend(me.id, a.id); stub.befriend(me.id, b.id)
        // For b the last message is my own reply, which the list must show with the "Tú: " prefix.
        stub.addMessage(b.id, me.id, "viejo"); stub.addMessage(me.id, b.id, "respuesta mia")
        stub.addMessage(a.id, me.id, "hola uno"); stub.addMessage(a.id, me.id, "hola dos")
        val g = stub.addGroup("chUnreadGrupo", a.id, listOf(me.id))
        launch(me.id).use {
            waitText("hola dos"); waitText(b.username); waitText(g.name)
            until { has("3 sin leer") }
            assertTrue(has("Tú: respuesta mia"))
            click("No leídos")
            // The group has no messages at all, so the unread filter must drop it.
            until { !has(g.name) }
            // b stays listed under No leídos even though its last message is mine.
            assertTrue(has(a.username) && has(b.username))
            click("Grupos")
            until { has(g.name) && !has("hola dos") }
            click("Rachas")
            // Only b may survive the Rachas filter: a's preview and the group must both be gone.
            until { has(b.username) && !has("hola dos") && !has(g.name) }
            click("Todos")
            waitText(b.username)
        }
    }

    @Test
    fun fullSwipeArchivesAndUndoRestores() {
        val me = stub.addUser("chArchMe"); val a = stub.addUser("chArchA")
        stub.befriend(me.id, a.id); stub.addMessage(a.id, me.id, "archivame")
        launch(me.id).use {
            waitText(a.username)
            // A full default swipe travels past the half-row point and archives at once.
            row(a.username).performTouchInput { swipeLeft() }
            waitText("Chat archivado")
            waitText("Archivados (1)")
            assertTrue(a.id in prefs.getArchivedPeers())
            click("Deshacer")
            // After undo the archived section disappears entirely, not just its count.
            until { !has("Archivados") }
            waitText(a.username)
            assertFalse(a.id in prefs.getArchivedPeers())
        }
    }

    @Test
    fun pinMovesChatToTop() {
        val me = stub.addUser("chPinMe"); val old = stub.addUser("chPinOld"); val new = stub.addUser("chPinNew")
        stub.befriend(me.id, old.id); stub.befriend(me.id, new.id)
        stub.addMessage(old.id, me.id, "antiguo"); stub.addMessage(new.id, me.id, "reciente")
        launch(me.id).use {
            waitText(new.username); waitText(old.username)
            // indexOf returns -1 for a missing name, so the range check is false when either name
            // is absent; otherwise it is true only when old comes first in tree order.
            fun oldFirst() = compose.visibleText().let { it.indexOf(old.username) in 0 until it.indexOf(new.username) }
            // Unpinned, the chat with the newer message is listed first.
            assertFalse(oldFirst())
            openMore(old.username)
            click("Fijar")
            waitText("Conversación fijada")
            until { oldFirst() }
            assertTrue(has("📌"))
        }
    }

    @Test
    fun deleteConversationHidesItOnServer() {
        val me = stub.addUser("chDelMe"); val a = stub.addUser("chDelA")
        stub.befriend(me.id, a.id); stub.addMessage(a.id, me.id, "borrame")
        launch(me.id).use {
            openMore(a.username)
            click("Eliminar")
            waitText("Se borrará tu conversación")
            // onNodeWithText matches exactly and needs a single node, so only the dialog's button
            // can be reading "Eliminar" at this point.
            compose.onNodeWithText("Eliminar").performClick()
            waitText("Conversación borrada")
            // Deletion marks each message from a to me as hidden for me instead of removing it
            // from the server.
            assertTrue(stub.messages.filter { it.from == a.id && it.to == me.id }.all { me.id in it.hiddenFor })
            until { !has("borrame") }
        }
    }

    @Test
    fun reportConversationReachesModeration() {
        val me = stub.addUser("chRepMe"); val a = stub.addUser("chRepA")
        stub.befriend(me.id, a.id); stub.addMessage(a.id, me.id, "spam spam")
        launch(me.id).use {
            openMore(a.username)
            click("Reportar")
            waitText("Reportar a ${a.username}")
            // onNode needs exactly one text field on screen, the report dialog's reason box.
            compose.onNode(hasSetTextAction()).performTextInput("Mensajes de spam")
            compose.onNodeWithText("Enviar").performClick()
            waitText("Reporte enviado a moderación")
            val r = stub.reports.single { it.reporterId == me.id }
            assertTrue(r.targetId == a.id && r.targetUsername == a.username && r.reason == "Mensajes de spam")
        }
    }
}
