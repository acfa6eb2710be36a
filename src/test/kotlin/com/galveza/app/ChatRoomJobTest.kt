/*
 * Drives the chat room end to end through MainActivity against the shared stub server, each test
 * first seeding users, friendships, groups and messages on the stub and then launching with a
 * stored session. Assertions read the stub's records (messages, uploads, group members) or
 * PrefsStore rather than only the screen, so every UI action is shown to reach the server or local
 * storage. One test parks a single stub reply with two latches to force a poll answer to be
 * handled late. The photo test captures the gallery write through Robolectric's content resolver
 * shadow.
 */
package com.galveza.app

import android.content.ContentUris
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// The chat room: send and receive text, delete a message for all, its own chat style, save a photo to the gallery, open a
// view-once photo, send a sticker and a view-once photo, and a group's members and leave.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ChatRoomJobTest : AppHarness() {
    @Test
    fun sendReceiveAndDeleteForAll() {
        // Both users exist only on the stub; the first message comes from the peer so the chat
        // list shows a row labelled with its text, which is what the first click opens.
        val me = stub.addUser("CrMe"); val peer = stub.addUser("CrPeer")
        stub.befriend(me.id, peer.id); stub.addMessage(peer.id, me.id, "primero CrPeer")
        launch(me.id).use {
            click("primero CrPeer")
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("hola desde la sala")
            click("Enviar", substring = false)
            // The send is proven on the server side: a stub message with this sender, recipient
            // and text must appear.
            until { stub.messages.any { it.from == me.id && it.to == peer.id && it.text == "hola desde la sala" } }
            stub.addMessage(peer.id, me.id, "respuesta CrPeer")
            waitText("respuesta CrPeer")
            // A long press on the first node carrying the sent text opens the message's action
            // menu.
            compose.onAllNodesWithText("hola desde la sala").onFirst().performTouchInput { longClick() }
            click("Eliminar para todos")
            // single requires exactly one stub message with this text, so delete-for-all must flag
            // the record, not remove it.
            until { stub.messages.single { it.text == "hola desde la sala" }.deletedForAll }
            click("🎨 Estilo"); click("Bosque"); click("Guardar", substring = false)
            // The style must be stored under this peer only; the key null is the app-wide style,
            // which must not become forest.
            until { prefs.getChatStyle(peer.id).bgPreset == "forest" && prefs.getChatStyle(null).bgPreset != "forest" }
        }
    }

    // A poll answered before the peer's next message, and handled only after an own send with a higher id was shown.
    @Test
    fun peerMessageBehindOwnSendStillShows() {
        val me = stub.addUser("CrCruMe"); val peer = stub.addUser("CrCruPeer")
        stub.befriend(me.id, peer.id); stub.addMessage(peer.id, me.id, "uno CrCru")
        launch(me.id).use {
            click("uno CrCru")
            val held = CountDownLatch(1); val release = CountDownLatch(1)
            // The hook blocks the first reply whose body is a "mensajes" payload already holding
            // "dos CrCru", counts held down and waits up to 20 s; held.count > 0 makes it block
            // only once.
            stub.beforeReply = { body ->
                val text = String(body)
                if ("\"mensajes\"" in text && "dos CrCru" in text && held.count > 0) { held.countDown(); release.await(20, TimeUnit.SECONDS) }
            }
            stub.addMessage(peer.id, me.id, "dos CrCru")
            // From here the poll that carries "dos" is parked inside the stub.
            until { held.count == 0L }
            // Added while that reply is parked, so "tres" is on the server but not in the held
            // body.
            stub.addMessage(peer.id, me.id, "tres CrCru")
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("mía CrCru")
            click("Enviar", substring = false)
            // The input clearing shows the own send went through while the poll is still blocked.
            until { compose.onAllNodes(hasSetTextAction() and hasText("mía CrCru")).fetchSemanticsNodes().isEmpty() }
            release.countDown()
            // "tres" must still reach the screen once the stale reply has been handled after the
            // send.
            waitText("tres CrCru")
        }
    }

    @Test
    fun photosStickerAndViewOnce() {
        val me = stub.addUser("CrFoMe"); val peer = stub.addUser("CrFoPeer")
        stub.befriend(me.id, peer.id)
        // An ordinary photo whose upload bytes are 4, 5, 6; these are what the gallery save must
        // write.
        stub.addMessage(peer.id, me.id, imageUrl = stub.putUpload(byteArrayOf(4, 5, 6), "image/png"))
        // The view-once photo, kept so the test can read who opened it.
        val secret = stub.addMessage(peer.id, me.id, imageUrl = stub.putUpload(byteArrayOf(1, 2, 3), "image/png"), viewOnce = true)
        // A local file the fake photo picker hands back later.
        val photo = File(context.cacheDir, "foto.jpg").apply { writeBytes("foto CrFoMe".toByteArray()) }
        launch(me.id).use { scenario ->
            click(peer.username)
            waitText("Toca para ver 1 vez")
            val resolver = shadowOf(context.contentResolver)
            val saved = ByteArrayOutputStream()
            // The saved bytes land in this stream only if the save's MediaStore insert gets row id
            // 1 in the shadow resolver.
            resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved)
            compose.onNodeWithContentDescription("Foto").performClick()
            click("Guardar en galería")
            // The update setting IS_PENDING to 0 marks the finished write; only then are the bytes
            // compared.
            until { resolver.updateStatements.any { it.contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING) == 0 } }
            assertTrue(saved.toByteArray().contentEquals(byteArrayOf(4, 5, 6)))
            click("Cerrar", substring = false)
            click("Toca para ver 1 vez")
            waitText("desaparece al cerrarla")
            // Opening the view-once photo must be recorded on the stub for this user.
            assertTrue(me.id in secret.openedBy)
            click("Cerrar", substring = false)
            waitText("Foto abierta (expiró)")

            click("Stickers")
            compose.onNodeWithContentDescription("Hola").performClick()
            until { stub.messages.any { it.from == me.id && it.sticker?.name == "Hola" } }

            click("Foto", substring = false)
            pickPhoto(scenario, photo)
            // onNode needs exactly one toggleable node on the send screen; its click marks the
            // photo as view-once.
            compose.onNode(isToggleable()).performClick()
            click("Enviar", substring = false)
            until { stub.messages.any { it.from == me.id && it.viewOnce && it.imageUrl != null } }
            // The last segment of the sent image URL must be a key in the stub's uploads, so the
            // file was uploaded, not just referenced.
            val path = stub.messages.last { it.from == me.id }.imageUrl!!.substringAfterLast('/')
            assertTrue(path in stub.uploads)
            waitText("Foto de 1 sola vista")
        }
    }

    @Test
    fun groupMembersAndLeave() {
        val me = stub.addUser("CrGrMe"); val other = stub.addUser("CrGrOtro")
        val group = stub.addGroup("CrSala", other.id, listOf(me.id))
        launch(me.id).use {
            click("CrSala")
            click("👥 Miembros"); waitText("CrGrOtro", substring = false)
            click("Cerrar", substring = false)
            // With substring off, only nodes reading exactly "Salir" match, and the last of them
            // is tapped to confirm.
            click("Salir del grupo"); click("Salir", substring = false, last = true)
            until { me.id !in group.members }
        }
    }
}
