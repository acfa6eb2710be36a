package com.galveza.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

// Animates the swiped row back to its resting position.
internal fun resetOffsetOnMore(
    offsetX: Animatable<Float, AnimationVector1D>,
): suspend CoroutineScope.() -> Unit = {
    offsetX.animateTo(0f)
}
