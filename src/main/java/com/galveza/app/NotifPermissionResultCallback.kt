/*
 * Wraps the notification-permission result handler as a plain (Boolean) -> Unit function object.
 * It holds the activity, scope and state holders so a caller only supplies the granted flag.
 */
package com.galveza.app

import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galveza.app.data.AppSettings
import kotlinx.coroutines.CoroutineScope

class NotifPermissionResultCallback(
    val activity: ComponentActivity,
    val scope: CoroutineScope,
    val notifGranted: MutableState<Boolean>,
    val snackbarHostState: SnackbarHostState,
    val appSettings: MutableState<AppSettings>,
) : (Boolean) -> Unit {

    /**
     * Passes the held values, then granted, to onNotifPermissionResult.
     */
    override fun invoke(granted: Boolean) {
        return onNotifPermissionResult(activity, scope, notifGranted, snackbarHostState, appSettings, granted)
    }
}
