/*
 * Sends a moderation report for one peer with the given reason and shows the outcome in a
 * snackbar.
 */
package com.galveza.app

import androidx.compose.material3.SnackbarHostState

import com.galveza.app.data.ChatPeer
import com.galveza.app.data.XtreamApi

suspend fun reportConversation(
    api: XtreamApi,
    peer: ChatPeer,
    reason: String,
    snackbarHostState: SnackbarHostState
) {
    val result = api.reportConversation(peer.id, peer.username, reason)
    result.onSuccess {
        snackbarHostState.showSnackbar("✅ Reporte enviado a moderación")
    }
    // The exception's message is shown when present, falling back to a fixed text.
    result.onFailure { e ->
        snackbarHostState.showSnackbar(e.message ?: "No se pudo enviar el reporte")
    }
}
