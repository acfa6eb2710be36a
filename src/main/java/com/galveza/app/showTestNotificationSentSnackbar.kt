/*
 * Shows a snackbar confirming a test notification was sent and suspends until it closes.
 */
package com.galveza.app

import androidx.compose.material3.SnackbarHostState

suspend fun showTestNotificationSentSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Notificación de prueba enviada")
}
