/*
 * The user's app settings, stored by PrefsStore: message notifications (on, sound, vibration,
 * text preview), screenshot blocking, read receipts, saving received photos to the gallery, the
 * prefetchApi flag (only shown and stored), and the photo quality mode ("high", "standard" or
 * "saver") handed to uploadImageBody.
 */
package com.galveza.app.data

data class AppSettings(
    val notifEnabled: Boolean = true,
    val notifSound: Boolean = true,
    val notifVibrate: Boolean = true,
    val notifPreview: Boolean = true,
    val screenSecurity: Boolean = false,
    val readReceipts: Boolean = true,
    val autoSavePhotosToGallery: Boolean = false,
    val prefetchApi: Boolean = true,
    val sendPhotoQuality: String = "standard",
)
