/*
 * Announces how much storage was freed, formatted by formatBytes, and suspends until the snackbar
 * closes.
 */
package com.galveza.app

import androidx.compose.material3.SnackbarHostState

import com.galveza.app.data.formatBytes

suspend fun showFreedBytesSnackbar(
    snackbarHostState: SnackbarHostState,
    freed: Long
) {
    snackbarHostState.showSnackbar("🧹 Se liberaron ${formatBytes(freed)}")
}
