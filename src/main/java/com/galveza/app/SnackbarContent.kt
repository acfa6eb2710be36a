/*
 * SnackbarHost is shown for the given state, so messages queued with showSnackbar on that same
 * state, as in publishStory, appear here.
 */
package com.galveza.app

import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.Composable

// Host de snackbars de GalveZaRootApp.
private class SnackbarContent(
    private val snackbarHostState: androidx.compose.material3.SnackbarHostState,
) {

    @Composable
    operator fun invoke() {
        SnackbarHost(snackbarHostState)
    }
}
