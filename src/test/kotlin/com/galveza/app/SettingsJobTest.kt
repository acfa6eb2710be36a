/*
 * Walks the Ajustes screens through the UI, filling fields found by their label and pressing
 * buttons, then checks the stub's user object, friend requests and phone codes or PrefsStore.
 * Saves land asynchronously, so each check polls with until rather than asserting at once. The
 * storage test reads a shown value by its place after a label in the compose tree.
 */
package com.galveza.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.*
import com.galveza.stubs.FriendRequest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

// The Ajustes tab: profile, privacy, friends, phone link and chat by number, message settings,
// default chat style, test notification, cache, storage stats and logout against the stand-in server.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SettingsJobTest : AppHarness() {
    /**
     * Needs exactly one editable node whose text contains the label; onNode fails on zero or
     * several matches.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))

    @Test
    fun profileAndPrivacyAreSavedOnServer() {
        val me = stub.addUser("SetProfUser")
        launch(me.id).use {
            click("Ajustes"); click("Perfil")
            field("Nombre visible").performTextReplacement("Nombre Nuevo")
            field("Bio").performTextReplacement("Bio nueva")
            click("Guardar")
            // The save must update the stub's own user object.
            until { me.displayName == "Nombre Nuevo" && me.bio == "Bio nueva" }
            click("← Volver"); click("Privacidad")
            // The first toggle on Privacidad turns showOnline off.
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
        // An incoming request from asker to me is on the server before the app starts.
        stub.friendRequests += FriendRequest(asker.id, me.id)
        launch(me.id).use {
            click("Ajustes"); click("Añadir amigos")
            field("Nombre o @usuario").performTextInput("SetFrTarget")
            click("Buscar", substring = false); waitText("SetFrTarget"); click("Agregar")
            until { FriendRequest(me.id, target.id) in stub.friendRequests }
            waitText("SetFrAsker"); click("Aceptar")
            // Accepting must both add asker as friend and remove the pending request.
            until { asker.id in me.friends && FriendRequest(asker.id, me.id) !in stub.friendRequests }
        }
    }

    @Test
    fun storageStatsResetAndLogoutReturnsToLogin() {
        // Counted before launch, so the storage screen must start at 3.
        repeat(3) { prefs.recordMessageSent() }
        val me = stub.addUser("SetStoreUser")
        launch(me.id).use {
            click("Ajustes"); click("Almacenamiento")
            // Returns the text node that follows the label in tree order; with the label absent,
            // indexOf is -1 and the first text on screen is returned.
            fun sentShown() = compose.visibleText().let { it[it.indexOf("Mensajes enviados") + 1] }
            until { sentShown() == "3" }
            click("Reiniciar estadísticas")
            until { prefs.getUsageStats().messagesSent == 0L && sentShown() == "0" }
            click("← Volver"); click("Cerrar sesión")
            waitText("Inicia sesión")
            // Logout clears the stored token.
            assertNull(prefs.token)
        }
    }

    @Test
    fun linkPhoneAndChatByNumber() {
        // The second argument gives known a phone number, which chat by number must find.
        val me = stub.addUser("SetPhMe"); val known = stub.addUser("SetPhKnown", "+34611222333")
        launch(me.id).use {
            click("Ajustes"); click("Perfil")
            field("Número").performTextInput("600333444"); click("Enviar código")
            waitText("Código de prueba: ")
            field("Código de 6 dígitos").performTextInput("000000"); click("Verificar")
            waitText("Código incorrecto.")
            // The stub keeps codes under the +34 form, so the number typed without a prefix is
            // stored with it.
            field("Código de 6 dígitos").performTextReplacement(stub.phoneCodes.getValue("+34600333444")); click("Verificar")
            until { me.phone == "+34600333444" && me.phoneVerified }
            click("← Volver"); click("Añadir amigos")
            field("Número").performTextInput("699000000"); click("Abrir chat")
            // An unknown number shows an error instead of opening a chat.
            waitText("Número no registrado.")
            field("Número").performTextReplacement("611222333"); click("Abrir chat")
            // Opening a chat by known's number lands on that chat.
            waitText("Mensaje"); waitText(known.username)
        }
    }

    @Test
    fun messagesAppearanceNotificationsAndCacheApply() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A 2 KB file in the cache that Limpiar caché must delete.
        val junk = File(context.cacheDir, "junk.bin").apply { writeBytes(ByteArray(2048)) }
        launch(stub.addUser("SetLocalUser").id).use {
            click("Ajustes"); click("Mensajes")
            click("Ahorro"); click("Guardar", substring = false)
            // Ahorro is stored as "saver".
            until { prefs.getAppSettings().sendPhotoQuality == "saver" }
            click("← Volver"); click("Apariencia")
            click("Bosque"); click("Guardar", substring = false)
            // From Apariencia the style goes under the key null, the app-wide one.
            until { prefs.getChatStyle(null).bgPreset == "forest" }
            click("← Volver"); click("Notificaciones")
            click("Enviar notificación de prueba")
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            until { shadowOf(nm).allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "🔔 Prueba GalveZa" } }
            click("← Volver"); click("Almacenamiento")
            click("Limpiar caché")
            waitText("Se liberaron")
            assertFalse(junk.exists())
        }
    }
}
