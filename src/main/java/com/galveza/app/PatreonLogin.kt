/*
 * Starts the Patreon OAuth sign-in by fetching a start URL from the API and opening it with a VIEW
 * intent. A busy message shows during the request, and a failure becomes the login error.
 */
package com.galveza.app

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import com.galveza.app.data.XtreamApi

suspend fun patreonLogin(
    api: XtreamApi,
    loginBusy: MutableState<String?>,
    activity: ComponentActivity,
    loginError: MutableState<String?>,
) {
    loginBusy.value = "Abriendo Patreon..."
    val oauthStart = api.getOAuthStartUrl("patreon")
    if (oauthStart.isSuccess) {
        val url = oauthStart.getOrThrow()
        loginBusy.value = null
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
    // A Result is either a success or a failure, so exactly one of the two branches runs and busy
    // is always cleared.
    val e = oauthStart.exceptionOrNull()
    if (e != null) {
        loginBusy.value = null
        loginError.value = e.message
    }
}
