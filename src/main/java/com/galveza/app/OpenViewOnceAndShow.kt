/*
 * Asks the API to open a view-once message. On success it marks only that message as seen in the
 * active list, then passes the returned URL to onUrl. On failure it shows the error's message in a
 * snackbar, or a fixed fallback text when the message is null.
 */
package com.galveza.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galveza.app.data.ChatPeer
import com.galveza.app.data.DirectMessage
import com.galveza.app.data.XtreamApi

suspend fun openViewOnceAndShow(
    api: XtreamApi, openPeer: ChatPeer, msg: DirectMessage,
    onUrl: (String) -> Unit,
    activeMessages: MutableState<List<DirectMessage>>,
    snackbarHostState: SnackbarHostState,
) {
    api.openViewOnce(openPeer.id, msg.id).fold(
        onSuccess = { url ->
            activeMessages.value = activeMessages.value.map {
                // Matching by id replaces the list with a copy, so observers of activeMessages see
                // the change.
                if (it.id == msg.id) it.copy(viewOnceOpened = true)
                else it
            }
            onUrl(url)
        },
        onFailure = { e ->
            snackbarHostState.showSnackbar(e.message ?: "Esta foto ya expir\u00f3.")
        },
    )
}
