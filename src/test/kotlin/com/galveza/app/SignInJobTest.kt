/*
 * Covers the sign-in paths: a stored token restoring the main screen, a bad token falling back to
 * login, browser-based Discord sign-in finished by a redirect ticket, and phone code sign-in that
 * creates a named user. The browser step is played by fetching the started intent's URL from the
 * stub and reading its redirect without following it. Each new sign-in is checked by the stub's
 * tokens map pointing the stored token at the created user.
 */
package com.galveza.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SignInJobTest : AppHarness() {

    @Test
    fun storedSessionOpensMainScreenAndBadTokenShowsLogin() {
        val me = stub.addUser("Restaurada")
        launch(me.id).use { waitText("Restaurada"); waitText("Ajustes") }
        // The bad token is written directly and the activity launched without launch(), which
        // would overwrite it.
        prefs.setToken("not-a-token")
        ActivityScenario.launch(MainActivity::class.java).use { waitText("Inicia sesión") }
    }

    @Test
    fun discordSignInOpensProviderAndRedirectTicketSignsIn() {
        launch().use { scenario ->
            click("Continuar con Discord")
            var started: Intent? = null
            // Polls the shadow activity until the sign-in button has started an activity.
            until { scenario.onActivity { started = shadowOf(it).nextStartedActivity }; started != null }
            assertEquals(Intent.ACTION_VIEW, started!!.action)
            // The sign-in service's page answers with the app's redirect carrying the ticket.
            val page = URL(started!!.dataString + "&login=dana").openConnection() as HttpURLConnection
            // Redirects are not followed, so the Location header stays readable.
            page.instanceFollowRedirects = false
            val redirect = page.getHeaderField("Location")
            // The redirect uses the app's chatnest scheme and carries the ticket.
            assertTrue(redirect, redirect.startsWith("chatnest://auth?ticket="))
            scenario.close()
            // Relaunching with the redirect as intent data hands the ticket to the app as a deep
            // link.
            ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).setData(Uri.parse(redirect))).use { signedIn ->
                waitText("dana"); waitText("Ajustes")
                // A completed sign-in goes on to ask for the notification permission.
                var asked: String? = null
                until { signedIn.onActivity { asked = shadowOf(it).lastRequestedPermission?.requestedPermissions?.single() }; asked != null }
                assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked)
            }
        }
        val user = stub.users.values.single { it.providerLogin == "dana" }
        // The stored token must map to the user the stub created for dana.
        assertEquals(user.id, stub.tokens[prefs.token])
    }

    @Test
    fun phoneSignInChecksCodeAndNamesNewUser() {
        launch().use {
            click("Continuar con WhatsApp (código)")
            // Field order is assumed: the second text field takes the number here, the first takes
            // the code later.
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("600111222")
            click("Enviar código")
            waitText("Código de prueba: ")
            val code = compose.visibleText().first { it.startsWith("Código de prueba: ") }.removePrefix("Código de prueba: ")
            val field = compose.onAllNodes(hasSetTextAction())[0]
            // Picks a code certain to differ from the one shown.
            field.performTextInput(if (code == "000000") "111111" else "000000")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("Paula")
            click("Verificar y entrar")
            waitText("incorrecto")
            // A wrong code must not store a session.
            assertNull(prefs.token)
            field.performTextClearance()
            field.performTextInput(code)
            click("Verificar y entrar")
            waitText("Ajustes")
        }
        // The stored phone ends with the typed number; the app adds the country prefix.
        val user = stub.users.values.single { it.phone?.endsWith("600111222") == true }
        assertEquals("Paula", user.username)
        assertEquals(user.id, stub.tokens[prefs.token])
    }
}
