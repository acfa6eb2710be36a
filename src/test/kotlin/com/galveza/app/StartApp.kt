package com.galveza.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The README's start command: MainActivity under Robolectric against the stand-in server, printing
// the first screen with no session (login) and then with a stored session (main screen).
@RunWith(RobolectricTestRunner::class)
class StartApp : AppHarness() {
    @Test
    fun start() {
        launch().use {
            waitText("Inicia sesión")
            println("── No stored session ──\n" + compose.visibleText().joinToString("\n"))
        }
        val me = stub.addUser("Ana")
        launch(me.id).use {
            waitText("Chats")
            println("── Stored session for ${me.username} ──\n" + compose.visibleText().joinToString("\n"))
        }
    }
}
