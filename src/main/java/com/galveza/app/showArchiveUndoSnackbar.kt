/*
 * Shows an archive or unarchive confirmation with an undo action; if undo is tapped, the peer's
 * archived flag is reverted in PrefsStore.
 */
package com.galveza.app

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

import com.galveza.app.data.PrefsStore

suspend fun showArchiveUndoSnackbar(
    snackbarHostState: SnackbarHostState,
    archive: Boolean,
    prefs: PrefsStore,
    peerId: String,
    archivedPeers: MutableState<Set<String>>
) {
    val result = snackbarHostState.showSnackbar(
        if (archive) "Chat archivado" else "Chat desarchivado",
        actionLabel = "Deshacer",
        duration = SnackbarDuration.Short
    )
    if (result == SnackbarResult.ActionPerformed) {
        // Writing !archive restores the earlier state, so archiving with true and then tapping
        // undo writes false; the set returned by setPeerArchived replaces archivedPeers.
        archivedPeers.value = prefs.setPeerArchived(peerId, !archive)
    }
}
