/*
 * Sends a view or reaction for a story, confirms non-blank reactions in a snackbar, then reloads
 * the story groups into shared Compose state.
 */
package com.galveza.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.galveza.app.data.StoryGroup
import com.galveza.app.data.XtreamApi

suspend fun reactToStory(
    api: XtreamApi,
    storyId: Long,
    reaction: String,
    snackbarHostState: SnackbarHostState,
    storyGroups: MutableState<List<StoryGroup>>
) {
    api.viewOrReactStory(storyId, reaction)
    if (reaction.isNotBlank()) {
        snackbarHostState.showSnackbar("Reaccionaste con $reaction")
    }
    // The refresh waits until any snackbar is dismissed, because showSnackbar suspends.
    storyGroups.value = api.getStories()
}
