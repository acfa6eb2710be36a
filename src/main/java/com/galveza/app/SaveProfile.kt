/*
 * Uploads an optional avatar, sends the edited profile fields, then reloads the current user into
 * userState on success. Each outcome reaches onDone as a flag and a snackbar.
 */
package com.galveza.app

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galveza.app.data.UserProfile
import com.galveza.app.data.XtreamApi
import com.galveza.app.data.uploadImageBody

suspend fun saveProfile(
    avatarUri: Uri?,
    api: XtreamApi,
    activity: ComponentActivity,
    onDone: (Boolean) -> Unit,
    snackbarHostState: SnackbarHostState,
    displayName: String,
    bio: String,
    siteUsername: String,
    userState: MutableState<UserProfile?>
) {
    // Stays null when no avatar was picked.
    var avatarUrl: String? = null
    
    avatarUri?.let {
        val result = api.uploadImageBody(activity, it, "high")
        result.onFailure { e ->
            onDone(false)
            snackbarHostState.showSnackbar(e.message ?: "Error subiendo foto de perfil")
            // Exits saveProfile itself, as onFailure is inline, so no profile update is sent.
            return
        }
        avatarUrl = result.getOrNull()
    }
    
    val updateResult = api.updateProfile(
        displayName,
        bio,
        siteUsername,
        avatarUrl
    )
    
    updateResult.onSuccess {
        api.getMe()?.let { userState.value = it }
        // Runs before showSnackbar, which suspends until dismissal; a null getMe skips the refresh
        // yet still reports success.
        onDone(true)
        snackbarHostState.showSnackbar("✅ Perfil actualizado")
    }
    
    updateResult.onFailure { e ->
        onDone(false)
        snackbarHostState.showSnackbar(e.message ?: "Error guardando perfil")
    }
}
