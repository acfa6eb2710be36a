/*
 * Finishes sign-in by exchanging a ticket for a token and profile, saving the token and publishing
 * the user, with loginBusy holding a progress text meanwhile. Notification permission is then
 * requested if still missing; on failure the busy text is cleared and loginError gets the message.
 */
package com.galveza.app

import android.os.Build

import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.galveza.app.data.AppSettings
import com.galveza.app.data.PrefsStore
import com.galveza.app.data.UserProfile
import com.galveza.app.data.XtreamApi

suspend fun completeLogin(
    api: XtreamApi,
    ticket: String,
    loginBusy: MutableState<String?>,
    loginError: MutableState<String?>,
    prefs: PrefsStore,
    user: MutableState<UserProfile?>,
    notifGranted: MutableState<Boolean>,
    notifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    activity: ComponentActivity,
    appSettings: MutableState<AppSettings>
) {
    loginBusy.value = "Completando inicio de sesión..."
    loginError.value = null
    api.exchangeTicket(ticket).onSuccess { (token, profile) ->
        prefs.setToken(token)
        prefs.setNotifBootstrapped(false)
        // Sin perfil en la respuesta: se pide aparte
        user.value = profile ?: api.getMe()
        loginBusy.value = null
        // API 33 is Android 13, the first level where the notification permission must be
        // requested at runtime.
        if (!notifGranted.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotifPermission(notifPermLauncher, activity, notifGranted, appSettings)
        }
    }.onFailure { e ->
        loginBusy.value = null
        loginError.value = e.message ?: "No se pudo iniciar sesión."
    }
}
