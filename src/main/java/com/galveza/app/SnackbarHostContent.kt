/*
 * Shows the snackbars queued on the given SnackbarHostState through Material 3's SnackbarHost.
 */
package com.galveza.app

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
fun snackbarHostContent(snackbarHostState: SnackbarHostState) {
    SnackbarHost(snackbarHostState)
}
