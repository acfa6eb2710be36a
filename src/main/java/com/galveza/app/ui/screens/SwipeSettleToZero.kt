/*
 * Springs a swiped row back to rest using the default animation spec.
 */
package com.galveza.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun swipeSettleToZero(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(0f)
}
