/*
 * Deletes a story through the API and, only on success, reloads the story groups and shows a
 * confirmation snackbar.
 */
package com.galveza.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.galveza.app.data.StoryGroup
import com.galveza.app.data.XtreamApi

suspend fun deleteStoryAndNotify(
    api: XtreamApi,
    storyId: Long,
    snackbarHostState: SnackbarHostState,
    storyGroups: MutableState<List<StoryGroup>>
) {
    // A false result leaves the state unchanged and shows nothing.
    if (api.deleteStory(storyId)) {
        storyGroups.value = api.getStories()
        snackbarHostState.showSnackbar("Estado eliminado")
    }
}
