/*
 * onFilePicked is adapted into a (Uri?, String, () -> Unit) -> Unit callback. It captures the
 * scope, api, activity, snackbar host, settings state and story-groups state once, then
 * forwards them with each call's arguments.
 */
package com.galveza.app

import android.net.Uri

// Recibe el archivo elegido, su texto y el callback de cierre, y los delega a GalveZaRootAppActions.onFilePicked.
class FilePicked(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val api: com.galveza.app.data.XtreamApi,
    private val activity: androidx.activity.ComponentActivity,
    private val snackbarHostState: androidx.compose.material3.SnackbarHostState,
    private val appSettings: androidx.compose.runtime.MutableState<com.galveza.app.data.AppSettings>,
    private val storyGroups: androidx.compose.runtime.MutableState<List<com.galveza.app.data.StoryGroup>>,
) : (Uri?, String, () -> Unit) -> Unit {

    /**
     * The uri may be null and is passed through unchanged, so any null handling happens in
     * onFilePicked.
     */
    override fun invoke(uri: Uri?, caption: String, onDone: () -> Unit) {
        GalveZaRootAppActions.onFilePicked(scope, api, activity, snackbarHostState, appSettings,
            storyGroups, uri, caption, onDone)
    }
}
