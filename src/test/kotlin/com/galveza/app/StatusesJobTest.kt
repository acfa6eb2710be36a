package com.galveza.app

import androidx.compose.ui.test.*
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

// The Estados tab: friends' stories, publishing text and photo stories, reacting and deleting.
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
            // The stub's PATCH handler records the viewer and the reaction in one step, and only
            // when the story belongs to someone else, so both are awaited together.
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
            // With substring = false only the exact label "Mi estado" should match, not the
            // caption "Mi estado StOwner" that also contains it.
            click("Mi estado", substring = false); click("Eliminar")
            until { stub.stories.none { it.userId == me.id } }
            waitText("Agregar estado")
        }
    }

    @Test
    fun publishPhotoStory() {
        val me = stub.addUser("StPhoto")
        // Three bytes are enough: the stub's upload only refuses an empty file or a declared type
        // not starting with image/, and never decodes it.
        val photo = File(context.cacheDir, "estado.jpg").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        launch(me.id).use { scenario ->
            click("Estados"); click("Crear"); click("Elegir foto")
            pickPhoto(scenario, photo)
            waitText("Añade un texto a tu foto")
            compose.onNode(hasSetTextAction()).performTextInput("Foto StPhoto")
            click("Publicar")
            until { stub.stories.any { it.userId == me.id && it.mediaType == "image" && it.caption == "Foto StPhoto" } }
            // Uploads are keyed "<n>.<ext>" and served at baseUrl + "/uploads/<n>.<ext>", so the
            // text after the last '/' (say "15.jpg") is an upload key only if the story points at
            // the uploaded photo.
            val path = stub.stories.single { it.userId == me.id }.mediaUrl!!.substringAfterLast('/')
            assertTrue(path in stub.uploads)
        }
    }
}
