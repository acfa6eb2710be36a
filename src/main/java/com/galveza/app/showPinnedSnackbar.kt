/*
 * Shows a snackbar saying whether a conversation was pinned or unpinned, chosen by pin.
 */
package com.galveza.app

import androidx.compose.material3.SnackbarHostState

suspend fun showPinnedSnackbar(
    snackbarHostState: SnackbarHostState,
    pin: Boolean
) {
    snackbarHostState.showSnackbar(
        if (pin) "📌 Conversación fijada arriba" else "Conversación desfijada"
    )
}
