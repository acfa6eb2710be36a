package com.galveza.app

import androidx.compose.ui.test.*
import com.galveza.stubs.FriendRequest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The Ajustes tab: profile, privacy, friends, storage stats and logout against the stand-in server.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SettingsJobTest : AppHarness() {
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))

    @Test
    fun profileAndPrivacyAreSavedOnServer() {
        val me = stub.addUser("SetProfUser")
        launch(me.id).use {
            click("Ajustes"); click("Perfil")
            field("Nombre visible").performTextReplacement("Nombre Nuevo")
            field("Bio").performTextReplacement("Bio nueva")
            click("Guardar")
            until { me.displayName == "Nombre Nuevo" && me.bio == "Bio nueva" }
            click("← Volver"); click("Privacidad")
            compose.onAllNodes(isToggleable())[0].performClick()
            click("Solo amigos"); click("Guardar")
            until { !me.showOnline && me.visibility == "amigos" }
        }
    }

    @Test
    fun addFriendsSendsAndAcceptsRequests() {
        val me = stub.addUser("SetFrMe")
        val target = stub.addUser("SetFrTarget")
        val asker = stub.addUser("SetFrAsker")
        stub.friendRequests += FriendRequest(asker.id, me.id)
        launch(me.id).use {
            click("Ajustes"); click("Añadir amigos")
            field("Nombre o @usuario").performTextInput("SetFrTarget")
            click("Buscar", substring = false); waitText("SetFrTarget"); click("Agregar")
            until { FriendRequest(me.id, target.id) in stub.friendRequests }
            waitText("SetFrAsker"); click("Aceptar")
            until { asker.id in me.friends && FriendRequest(asker.id, me.id) !in stub.friendRequests }
        }
    }

    @Test
    fun storageStatsResetAndLogoutReturnsToLogin() {
        repeat(3) { prefs.recordMessageSent() }
        val me = stub.addUser("SetStoreUser")
        launch(me.id).use {
            click("Ajustes"); click("Almacenamiento")
            fun sentShown() = compose.visibleText().let { it[it.indexOf("Mensajes enviados") + 1] }
            until { sentShown() == "3" }
            click("Reiniciar estadísticas")
            until { prefs.getUsageStats().messagesSent == 0L && sentShown() == "0" }
            click("← Volver"); click("Cerrar sesión")
            waitText("Inicia sesión")
            assertNull(prefs.token)
        }
    }
}
