/*
 * Cleanup step for the chat room's disposable effect: when disposed, it stops sound playback and
 * clears the secure-window flag.
 */
package com.galveza.app.ui.screens

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import com.galveza.app.data.SoundPlayer

class ChatRoomDisposableEffect(private val context: Context) : DisposableEffectResult {
    /**
     * If the context is not an Activity, the flag step is skipped and only the sound stops.
     */
    override fun dispose() {
        // Stop playback and lift the secure-window flag when the chat room is disposed.
        SoundPlayer.stop()
        (context as? Activity)?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
