/*
 * Sends a friend action for targetId. On success it reloads friends, calls onDone and shows the
 * returned message. On failure it only shows the error, and onDone is not called.
 */
package com.galveza.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galveza.app.data.ChatPeer
import com.galveza.app.data.XtreamApi

suspend fun performFriendAction(
    api: XtreamApi,
    targetId: String,
    accion: String,
    onDone: () -> Unit,
    snackbarHostState: SnackbarHostState,
    friends: MutableState<List<ChatPeer>>
) {
    val r = api.friendAction(targetId, accion)
    if (r.isSuccess) {
        val msg = r.getOrThrow()
        friends.value = api.getFriends()
        onDone()
        snackbarHostState.showSnackbar("✅ $msg")
    }
    r.exceptionOrNull()?.let {
        snackbarHostState.showSnackbar(it.message ?: "Error")
    }
}
