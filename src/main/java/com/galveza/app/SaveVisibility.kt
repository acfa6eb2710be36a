/*
 * Sends the four privacy settings as a profile update and, only if it succeeds, reloads the
 * current user into userState.
 */
package com.galveza.app

import androidx.compose.runtime.MutableState
import com.galveza.app.data.UserProfile
import com.galveza.app.data.XtreamApi

suspend fun saveVisibility(
    api: XtreamApi,
    showOnline: Boolean,
    allowFriends: Boolean,
    phoneDisc: Boolean,
    visibility: String,
    userState: MutableState<UserProfile?>
) {
    val result = api.updateProfile(
        showOnlineStatus = showOnline,
        allowFriendRequests = allowFriends,
        phoneDiscoverable = phoneDisc,
        profileVisibility = visibility
    )
    // A failed update leaves userState unchanged and reports nothing.
    result.onSuccess {
        api.getMe()?.let { userState.value = it }
    }
}
