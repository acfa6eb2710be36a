/*
 * Saves an image to the device gallery from its URL by passing the activity and URL to
 * GallerySaver.
 */
package com.galveza.app

import androidx.activity.ComponentActivity
import com.galveza.app.data.GallerySaver

suspend fun saveImageFromUrl(activity: ComponentActivity, imgUrl: String) {
    GallerySaver.saveImageToGallery(activity, imgUrl)
}
