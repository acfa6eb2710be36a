/*
 * Reads reportReason on each composition to decide whether the button is enabled, so "  abc  "
 * trims to 3 characters and keeps it disabled. On click, the report goes to the peer passed in,
 * not to the value held in reportTargetPeer. The trimmed text is sent before that target state is
 * set to null.
 */
package com.galveza.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.galveza.app.data.ChatPeer

// Confirm button of the report dialog; sends the trimmed reason and closes the dialog.
internal fun reportConfirmContent(
    onReportConversation: (ChatPeer, String) -> Unit,
    peer: ChatPeer,
    reportReason: MutableState<String>,
    reportTargetPeer: MutableState<ChatPeer?>,
): @Composable () -> Unit = {
    // A report needs a reason of at least five characters.
    val canConfirm = reportReason.value.trim().length >= 5
    TextButton(
        onClick = {
            onReportConversation(peer, reportReason.value.trim())
            reportTargetPeer.value = null
        },
        enabled = canConfirm,
    ) {
        Text(
            text = "Enviar",
            color = Color(0xFFFF5252),
        )
    }
}
