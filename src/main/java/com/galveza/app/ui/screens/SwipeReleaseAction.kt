/*
 * Decides where a swiped row comes to rest once the finger lifts, moving the shared offset with
 * springs and firing the archive callback only on a full swipe.
 */
package com.galveza.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

// Settles a released swipe: past 52% of the row width it archives, past 45% of the
// reveal width it stays open, otherwise it closes again.
internal suspend fun swipeReleaseAction(
    offsetX: Animatable<Float, AnimationVector1D>,
    revealWidthPx: Float,
    rowWidthPx: MutableState<Float>,
    onArchiveToggle: () -> Unit,
) {
    val rw = rowWidthPx.value
    val fullThreshold = rw * 0.52f
    val revealThreshold = revealWidthPx * 0.45f

    // Leftward offsets are negative, so negating gives the drag distance; a 1000 px row at offset
    // -600 gives 600 ≥ 520 and archives.
    if (-offsetX.value >= fullThreshold) {
        offsetX.animateTo(
            -rw,
            animationSpec = spring(stiffness = Spring.StiffnessMediumLow)
        )
        onArchiveToggle()
        // Runs after the slide-out finishes and the callback fires, putting the row back at rest.
        offsetX.snapTo(0f)
    } else if (-offsetX.value >= revealThreshold) {
        offsetX.animateTo(
            -revealWidthPx,
            animationSpec = spring(stiffness = Spring.StiffnessMedium)
        )
    } else {
        offsetX.animateTo(0f, animationSpec = spring(stiffness = Spring.StiffnessMedium))
    }
}
