package com.galveza.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The chat room: send and receive text, delete a message for all, and a group's members and leave.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ChatRoomJobTest : AppHarness() {
    @Test
    fun sendReceiveAndDeleteForAll() {
        val me = stub.addUser("CrMe"); val peer = stub.addUser("CrPeer")
        stub.befriend(me.id, peer.id); stub.addMessage(peer.id, me.id, "primero CrPeer")
        launch(me.id).use {
            click("primero CrPeer")
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("hola desde la sala")
            click("Enviar", substring = false)
            until { stub.messages.any { it.from == me.id && it.to == peer.id && it.text == "hola desde la sala" } }
            stub.addMessage(peer.id, me.id, "respuesta CrPeer")
            waitText("respuesta CrPeer")
            compose.onAllNodesWithText("hola desde la sala").onFirst().performTouchInput { longClick() }
            click("Eliminar para todos")
            until { stub.messages.single { it.text == "hola desde la sala" }.deletedForAll }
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
            click("Salir del grupo"); click("Salir", substring = false, last = true)
            until { me.id !in group.members }
        }
    }
}
