/*
 * Pairs a streak tier's emblem and label with Compose background and text colors.
 */
package com.galveza.app.data

import androidx.compose.ui.graphics.Color

data class StreakTier(val emblem: String, val label: String, val bgColor: Color, val textColor: Color)
