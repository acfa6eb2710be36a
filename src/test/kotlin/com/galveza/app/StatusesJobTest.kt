package com.galveza.app

import androidx.compose.ui.test.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The Estados tab: friends' stories, publishing, reacting and deleting.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class StatusesJobTest : AppHarness() {
    @Test
    fun friendStoryShowsAndReactionReachesServer() {
        val me = stub.addUser("StMe")
        val friend = stub.addUser("StFriend")
        stub.befriend(me.id, friend.id)
        val story = stub.addStory(friend.id, caption = "Playa StFriend")
        launch(me.id).use {
            click("Estados"); waitText("Recientes"); click("StFriend")
            waitText("Playa StFriend"); click("🔥")
            until { story.reactions[me.id] == "🔥" && me.id in story.viewers }
        }
    }

    @Test
    fun publishAndDeleteOwnTextStory() {
        val me = stub.addUser("StOwner")
        launch(me.id).use {
            click("Estados"); click("Crear")
            compose.onNode(hasSetTextAction()).performTextInput("Mi estado StOwner")
            click("Publicar")
            until { stub.stories.any { it.userId == me.id && it.caption == "Mi estado StOwner" && it.mediaType == "text" } }
            click("Mi estado", substring = false); click("Eliminar")
            until { stub.stories.none { it.userId == me.id } }
            waitText("Agregar estado")
        }
    }
}
