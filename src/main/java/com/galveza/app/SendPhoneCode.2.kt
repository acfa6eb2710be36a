/*
 * Requests a phone verification code and reports the outcome in a snackbar.
 */
package com.galveza.app

import androidx.compose.material3.SnackbarHostState
import com.galveza.app.data.XtreamApi

suspend fun sendPhoneCode(
    api: XtreamApi,
    cc: String,
    ph: String,
    onSent: (String) -> Unit,
    snackbarHostState: SnackbarHostState
) {
    val result = api.requestPhoneCode(cc, ph)
    // The first component of the success value is discarded; the second goes to onSent.
    result.onSuccess { (_, maskTarget) ->
        onSent(maskTarget)
        snackbarHostState.showSnackbar("Código enviado a $cc $ph")
    }
    result.onFailure { e ->
        snackbarHostState.showSnackbar(e.message ?: "Error enviando código")
    }
}
