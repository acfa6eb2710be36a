/*
 * Shows a snackbar saying only the recipient can open a view-once photo.
 */
package com.galveza.app

import androidx.compose.material3.SnackbarHostState

suspend fun showViewOnceNotice(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Solo el destinatario puede abrir esta foto de 1 sola vista.")
}
