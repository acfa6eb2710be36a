/*
 * Shows a busy message, asks the API for the Discord OAuth start URL, then either opens it in an
 * external viewer or records the failure message.
 */
package com.galveza.app

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import com.galveza.app.data.XtreamApi

suspend fun loginWithDiscord(
    api: XtreamApi,
    loginBusy: MutableState<String?>,
    activity: ComponentActivity,
    loginError: MutableState<String?>
) {
    loginBusy.value = "Abriendo Discord..."
    api.getOAuthStartUrl("discord")
        .onSuccess { url ->
            loginBusy.value = null
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        .onFailure {
            // Both branches clear the busy message, so it never stays visible after the request
            // ends.
            loginBusy.value = null
            // The exception message can be null, which clears any earlier error instead of setting
            // one.
            loginError.value = it.message
        }
}
