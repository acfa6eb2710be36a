/*
 * Returns a swiped row to zero offset with the default spring animation.
 */
package com.galveza.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun swipeSettleToZeroOnRowTap(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(0f)
}
