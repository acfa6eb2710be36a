/*
 * A text story is sent through createStory, and its Result is handled with fold.
 */
package com.galveza.app

// Publica un estado de texto. Si sale bien recarga las historias, cierra y avisa; si falla, cierra y muestra el error.
suspend fun publishStory(
    api: com.galveza.app.data.XtreamApi,
    caption: String,
    bgStyle: String,
    onDone: () -> Unit,
    snackbarHostState: androidx.compose.material3.SnackbarHostState,
    storyGroups: androidx.compose.runtime.MutableState<List<com.galveza.app.data.StoryGroup>>,
) {
    // On success the stories are fetched again before onDone runs. In both branches onDone runs
    // before showSnackbar, because showSnackbar suspends until the message is dismissed. A failure
    // without a message falls back to the fixed text.
    api.createStory(mediaType = "text", caption = caption, bgStyle = bgStyle).fold(
        onSuccess = { // Recargar las historias del backend para reflejar el estado nuevo.
            storyGroups.value = api.getStories()
            onDone()
            snackbarHostState.showSnackbar(
                "✅ Estado publicado (visible 24h)",
            )
        },
        onFailure = {
            onDone()
            snackbarHostState.showSnackbar(it.message ?: "No se pudo publicar")
        },
    )
}
