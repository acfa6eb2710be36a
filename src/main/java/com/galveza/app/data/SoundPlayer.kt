/*
 * Plays one sticker sound at a time with MediaPlayer. play stops whatever is playing, reports the
 * new URL to its callback and reports null when the sound ends, fails or is stopped; a null or
 * blank URL only stops. Relative server paths go through resolveMediaUrl.
 */
package com.galveza.app.data

import android.media.AudioAttributes
import android.media.MediaPlayer

object SoundPlayer {
    private var player: MediaPlayer? = null
    private var onChange: (String?) -> Unit = {}

    fun play(url: String?, onPlaying: (String?) -> Unit = {}) {
        stop()
        if (url.isNullOrBlank()) return
        onChange = onPlaying
        try {
            player = MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                setDataSource(resolveMediaUrl(url))
                setOnPreparedListener { it.start() }
                setOnCompletionListener { stop() }
                setOnErrorListener { _, _, _ -> stop(); true }
                prepareAsync()
            }
            onPlaying(url)
        } catch (_: Exception) { stop() }
    }

    fun stop() {
        player?.let { p -> player = null; try { p.stop() } catch (_: Exception) {}; p.release() }
        onChange(null).also { onChange = {} }
    }
}
