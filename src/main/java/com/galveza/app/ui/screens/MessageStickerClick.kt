/*
 * Click handler that passes a message's sticker sound URL to SoundPlayer.play only when one
 * exists, storing the URL its callback reports.
 */
package com.galveza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.galveza.app.data.DirectMessage
import com.galveza.app.data.SoundPlayer

private class MessageStickerClick(
    private val msg: DirectMessage,
    private val playingSoundUrl: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        msg.stickerSoundUrl?.let { SoundPlayer.play(it) { playingSoundUrl.value = it } }
    }
}
