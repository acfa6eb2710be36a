/*
 * Reports the result of a notification permission request, as stored in notifGranted. When it is
 * denied, a snackbar tells the user where to enable it. Otherwise a test notification is posted
 * using the saved sound and vibration settings, then a confirmation snackbar is shown.
 * onNotifPermissionResult is the launcher's result handler that stores the answer first.
 */
package com.galveza.app

import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galveza.app.data.AppSettings
import com.galveza.app.notifications.NotificationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun notificationPermissionResult(
    activity: ComponentActivity,
    snackbarHostState: SnackbarHostState,
    notifGranted: MutableState<Boolean>,
    appSettings: MutableState<AppSettings>
) {
    if (!notifGranted.value) snackbarHostState.showSnackbar("Permiso denegado. Puedes activarlo en Ajustes → Apps → GalveZa.")
    else {
        NotificationHelper.showMessageNotification(
            activity, "", "🔔 GalveZa",
            "¡Listo! Notificaciones activadas con sonido y vibración.",
            sound = appSettings.value.notifSound,
            vibrate = appSettings.value.notifVibrate
        )
        // showSnackbar suspends until the snackbar is dismissed or times out, so this function
        // returns only after the confirmation disappears.
        snackbarHostState.showSnackbar("✅ Notificaciones nativas activadas")
    }
}

// The dialog answer is combined with a fresh check, so the permission counts as granted if either
// one says so. The snackbar then reports the final state.
fun onNotifPermissionResult(
    activity: ComponentActivity,
    scope: CoroutineScope,
    notifGranted: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    appSettings: MutableState<AppSettings>,
    granted: Boolean,
) {
    notifGranted.value = granted || NotificationHelper.hasPermission(activity)
    scope.launch { notificationPermissionResult(activity, snackbarHostState, notifGranted, appSettings) }
}
