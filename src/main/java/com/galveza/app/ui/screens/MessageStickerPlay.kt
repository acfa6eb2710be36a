/*
 * Handler that passes the message's sticker sound URL to SoundPlayer.play even when null, and
 * stores the URL its callback reports.
 */
package com.galveza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.galveza.app.data.DirectMessage
import com.galveza.app.data.SoundPlayer

private class MessageStickerPlay(
    private val msg: DirectMessage,
    private val playingSoundUrl: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        SoundPlayer.play(msg.stickerSoundUrl) { playingSoundUrl.value = it }
    }
}
