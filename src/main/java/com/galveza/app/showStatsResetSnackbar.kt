/*
 * Confirms in a snackbar that statistics were reset, suspending until it closes.
 */
package com.galveza.app

import androidx.compose.material3.SnackbarHostState

suspend fun showStatsResetSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Estadísticas reiniciadas")
}
