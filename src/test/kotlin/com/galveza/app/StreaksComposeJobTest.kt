package com.galveza.app

import androidx.compose.ui.test.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The Rachas tab and the compose sheet: open a chat with a friend, create a group.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class StreaksComposeJobTest : AppHarness() {
    @Test
    fun streakShownAndComposeOpensChatWithFriend() {
        val me = stub.addUser("RkMe")
        val friend = stub.addUser("RkFriend")
        stub.befriend(me.id, friend.id)
        // One message each way, both stamped now, makes today a day on which both sides wrote, so
        // the stub's streak is 1 day; one message alone gives 0.
        stub.addMessage(me.id, friend.id, "hola"); stub.addMessage(friend.id, me.id, "hey")
        launch(me.id).use {
            click("Rachas", last = true); waitText("1 d · Chispa")
            click("Nuevo chat o grupo"); waitText("RkFriend")
            compose.onAllNodesWithText("RkFriend").onLast().performClick()
            waitText("Mensaje"); waitText("hey")
        }
    }

    @Test
    fun createGroupSendsMembersToServer() {
        val me = stub.addUser("RkGrpMe")
        val a = stub.addUser("RkGrpA"); val b = stub.addUser("RkGrpB")
        stub.befriend(me.id, a.id); stub.befriend(me.id, b.id)
        launch(me.id).use {
            click("Rachas", last = true); click("Nuevo chat o grupo"); click("Nuevo grupo")
            compose.onNode(hasSetTextAction() and hasText("Nombre del grupo", substring = true)).performTextInput("Equipo Rk")
            click("RkGrpA"); click("RkGrpB")
            compose.onNodeWithText("Crear").performClick()
            // The stub drops the caller and unknown ids from member_ids, and addGroup puts the
            // owner first; toSet ignores that order.
            until { stub.groups.values.any { it.name == "Equipo Rk" && it.members.toSet() == setOf(me.id, a.id, b.id) } }
            waitText("creó el grupo")
        }
    }
}
