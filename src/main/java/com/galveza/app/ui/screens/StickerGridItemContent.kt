/*
 * Renders one cell of a sticker picker grid as a square, rounded card that shows the sticker
 * image. A speaker badge appears when the sticker has a sound. Tapping the cell closes the picker
 * through stickersOpen, starts the sound if there is one, then forwards the sticker to
 * onSendSticker. The URL that the sound callback reports is written into playingSoundUrl.
 */
package com.galveza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galveza.app.data.SoundPlayer
import com.galveza.app.data.StickerItem
import com.galveza.app.data.resolveMediaUrl
import com.galveza.app.ui.theme.XtreamColors

internal class StickerGridItemContent(
    private val items: List<StickerItem>,
    private val onSendSticker: (StickerItem) -> Unit,
    private val stickersOpen: MutableState<Boolean>,
    private val playingSoundUrl: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The grid supplies the index, which must fall within items; the scope parameter is
        // unused.
        val sticker = items[index]
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(14.dp))
                .background(XtreamColors.BgCard)
                .clickable {
                    // The picker is closed first, so a single tap both dismisses it and sends.
                    stickersOpen.value = false
                    // Plays the sticker's sound, if it has one, before sending it
                    sticker.soundUrl?.let { SoundPlayer.play(it) { url -> playingSoundUrl.value = url } }
                    // The sticker is sent whether or not it has a sound.
                    onSendSticker(sticker)
                }
                .padding(6.dp),
            contentAlignment = Alignment.Center
        ) {
            // The stored image path goes through resolveMediaUrl before loading, and Fit keeps the
            // whole sticker visible inside the padded square.
            AsyncImage(
                model = resolveMediaUrl(sticker.imageUrl),
                contentDescription = sticker.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
            // The badge is hidden for both null and blank URLs, whereas the click handler skips
            // only null.
            if (!sticker.soundUrl.isNullOrBlank()) {
                // The badge sits in the top-end corner on a translucent black circle.
                Text(
                    "🔊",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.7f))
                        .padding(2.dp),
                    fontSize = 12.sp
                )
            }
        }
    }
}
