/*
 * Moves the row by each drag delta, snapping without animation so it tracks the finger.
 */
package com.galveza.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

// Follows the drag to the left, limited to 85% of the row width.
internal suspend fun swipeDragOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    rowWidthPx: MutableState<Float>,
) {
    // Rightward drags stop at zero, and a 400 px row stops at -340.
    val next = (offsetX.value + dragAmount).coerceIn(-rowWidthPx.value * 0.85f, 0f)
    offsetX.snapTo(next)
}
