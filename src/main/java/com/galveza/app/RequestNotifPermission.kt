/*
 * Asks for the notification permission. On Android 13 and later it launches the system prompt,
 * whose answer arrives through the launcher's callback (NotifPermissionResultCallback). On older
 * versions it only re-checks the permission and, when it is granted, posts a test notification.
 */
package com.galveza.app

import android.Manifest
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.galveza.app.data.AppSettings
import com.galveza.app.notifications.NotificationHelper

// En Android 13+ pide el permiso; en versiones anteriores comprueba y lanza una notificación de prueba.
fun requestNotifPermission(
    notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    activity: ComponentActivity,
    notifGranted: MutableState<Boolean>,
    appSettings: MutableState<AppSettings>,
) {
    // On API 33 and later the answer comes back later, through the launcher callback.
    // Below API 33 there is no runtime prompt, so the code only re-checks the permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        notifGranted.value = NotificationHelper.hasPermission(activity)
        if (notifGranted.value) {
            // This posts a test notification with the user's current sound and vibration
            // settings. It is only posted when the permission check passed.
            NotificationHelper.showMessageNotification(
                activity,
                "",
                "\uD83D\uDD14 XtreamByte",
                "\u00A1Notificaciones activas en tu Android!",
                sound = appSettings.value.notifSound,
                vibrate = appSettings.value.notifVibrate,
            )
        }
    }
}
