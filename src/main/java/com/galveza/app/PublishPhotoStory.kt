/*
 * Publishes a photo story in two network steps. First the image at uri is uploaded at the quality
 * set in the current settings, then a story of type "image" is created from the returned URL and
 * the caption. Each failure ends the run after onDone and an error snackbar. Success reloads
 * storyGroups before onDone and a confirmation.
 */
package com.galveza.app

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galveza.app.data.AppSettings
import com.galveza.app.data.StoryGroup
import com.galveza.app.data.XtreamApi
import com.galveza.app.data.uploadImageBody

suspend fun publishPhotoStory(
    api: XtreamApi,
    activity: ComponentActivity,
    uri: Uri,
    onDone: () -> Unit,
    snackbarHostState: SnackbarHostState,
    caption: String,
    appSettings: MutableState<AppSettings>,
    storyGroups: MutableState<List<StoryGroup>>
) {
    // Subir la imagen y obtener la URL real
    val up = api.uploadImageBody(activity, uri, appSettings.value.sendPhotoQuality)
    if (up.isFailure) {
        // onDone comes first because showSnackbar suspends until the snackbar is dismissed.
        onDone()
        snackbarHostState.showSnackbar(up.exceptionOrNull()?.message ?: "Error subiendo foto")
        return
    }
    // This cannot throw, since a failure has already returned.
    val imageUrl = up.getOrThrow()
    // Publicar el estado con la URL de la imagen
    val r = api.createStory("image", imageUrl, caption)
    if (r.isSuccess) {
        storyGroups.value = api.getStories()
        onDone()
        snackbarHostState.showSnackbar("✅ Estado con foto publicado")
    } else r.exceptionOrNull()?.let {
        onDone()
        snackbarHostState.showSnackbar(it.message ?: "No se pudo publicar")
    }
}
