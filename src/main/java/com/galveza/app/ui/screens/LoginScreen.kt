/*
 * Renders a sign-in screen with three choices: Discord, Patreon, or a phone code. All form state
 * lives in local remembered variables, and every real action is handed to caller-supplied
 * callbacks. A non-null status disables every action button and shows a spinner with that text
 * under the card. A non-blank error shows a banner at the top of the card. Phone sign-in takes two
 * steps: onRequestPhoneCode is called first, and the screen moves to the code-entry step only when
 * its onResult callback runs, after which onVerifyPhoneCode receives the same country code and
 * number plus the typed code and name.
 */
package com.galveza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galveza.app.R
import com.galveza.app.ui.theme.XtreamColors

/**
 * The caller owns status and error and must clear or replace them through its own state. This
 * composable only reads them, and it asks for error clearing through onClearError. The local state
 * uses remember, so it lasts across recompositions but starts over if the screen leaves the
 * composition.
 */
@Composable
fun LoginScreen(
    status: String?,
    error: String?,
    onDiscordLogin: () -> Unit,
    onPatreonLogin: () -> Unit,
    onRequestPhoneCode: (countryCode: String, phone: String, onResult: (needsName: Boolean, testCode: String?) -> Unit) -> Unit,
    onVerifyPhoneCode: (countryCode: String, phone: String, code: String, name: String) -> Unit,
    onClearError: () -> Unit,
) {
    // When false, the card shows the provider buttons; when true, it shows the phone flow. Leaving
    // phone mode resets codeSent only, so the country code, number, code and name typed earlier
    // are still there when the user comes back.
    var phoneMode by remember { mutableStateOf(false) }
    // Starts as "+1" and is passed to the callbacks exactly as typed, with no format check.
    var countryCode by remember { mutableStateOf("+1") }
    var phoneNumber by remember { mutableStateOf("") }
    // Only the onResult callback of onRequestPhoneCode sets this to true. If the caller never
    // invokes onResult, the screen stays on the number step.
    var codeSent by remember { mutableStateOf(false) }
    var otpCode by remember { mutableStateOf("") }
    // Filled in from onResult. needsName decides whether the name field appears, and testCode,
    // when non-blank, is printed above the code field.
    var needsName by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var testCode by remember { mutableStateOf<String?>(null) }

    // The gradient comes before the inset paddings in the modifier chain, so it paints the whole
    // area behind the status bar, navigation bar and keyboard. Only the content is pushed inward,
    // and imePadding lifts it above the on-screen keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF14072E), XtreamColors.BgRoot, Color(0xFF060310)),
                ),
            )
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // Vertical scrolling keeps the lower buttons reachable when imePadding and the keyboard
        // leave less height than the content needs.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // clip and border use the same 26dp rounded shape, so the border follows the clipped
            // corners of the launcher icon.
            Image(
                painter = painterResource(R.mipmap.ic_launcher),
                contentDescription = "GalveZa",
                modifier = Modifier
                    .size(96.dp)
                    .clip(RoundedCornerShape(26.dp))
                    .border(
                        2.dp,
                        XtreamColors.PurpleBright.copy(alpha = 0.5f),
                        RoundedCornerShape(26.dp),
                    ),
            )
            Spacer(Modifier.height(16.dp))
            Text(
                "GalveZa",
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = (-0.5).sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Chats en vivo, Grupos, Rachas, Stickers con sonido y Fotos de 1 sola vista",
                color = XtreamColors.TextSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(28.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(26.dp))
                    .background(XtreamColors.BgCard)
                    .border(1.dp, XtreamColors.BorderSubtle, RoundedCornerShape(26.dp))
                    .padding(22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // isNullOrBlank means both null and whitespace-only errors hide the banner, so it
                // never appears empty.
                if (!error.isNullOrBlank()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 14.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(XtreamColors.RoseDanger.copy(alpha = 0.18f))
                            .border(1.dp, XtreamColors.RoseDanger.copy(alpha = 0.45f), RoundedCornerShape(14.dp))
                            .padding(12.dp),
                    ) {
                        Text(error, color = Color(0xFFFECDD3), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }

                // The back arrow in the phone branch and the WhatsApp button here are the only two
                // places that change phoneMode.
                if (!phoneMode) {
                    Text("Inicia sesión", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Si tienes Discord instalado, se abrirá directo para autorizar con un toque.",
                        color = XtreamColors.TextSecondary,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(20.dp))

                    // onClearError runs before the provider callback, so an old error is cleared
                    // before the new attempt starts. Any non-null status, even an empty string,
                    // disables this button.
                    Button(
                        onClick = { onClearError(); onDiscordLogin() },
                        modifier = Modifier.fillMaxWidth().height(54.dp),
                        enabled = status == null,
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = XtreamColors.DiscordBlurple),
                    ) {
                        Text("Continuar con Discord", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    }

                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = { onClearError(); onPatreonLogin() },
                        modifier = Modifier.fillMaxWidth().height(54.dp),
                        enabled = status == null,
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE11D48)),
                    ) {
                        Text("Continuar con Patreon", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    }

                    Spacer(Modifier.height(16.dp))
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        HorizontalDivider(modifier = Modifier.weight(1f), color = XtreamColors.BorderSubtle)
                        Text("  O CON TU NÚMERO  ", color = XtreamColors.TextMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        HorizontalDivider(modifier = Modifier.weight(1f), color = XtreamColors.BorderSubtle)
                    }
                    Spacer(Modifier.height(16.dp))

                    // Unlike the two provider buttons, this one calls no login callback. It only
                    // clears the error and switches the card to the phone-number step.
                    Button(
                        onClick = { onClearError(); phoneMode = true },
                        modifier = Modifier.fillMaxWidth().height(54.dp),
                        enabled = status == null,
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = XtreamColors.EmeraldOnline),
                    ) {
                        Text("Continuar con WhatsApp (código)", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Setting codeSent to false makes a later return to phone mode begin again
                        // at the number step, not at code entry.
                        IconButton(onClick = { phoneMode = false; codeSent = false; onClearError() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White)
                        }
                        Text("Acceso con Número", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    Spacer(Modifier.height(8.dp))

                    if (!codeSent) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            OutlinedTextField(
                                value = countryCode,
                                onValueChange = { countryCode = it },
                                modifier = Modifier.width(88.dp),
                                label = { Text("País") },
                                shape = RoundedCornerShape(14.dp),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                                singleLine = true,
                            )
                            OutlinedTextField(
                                value = phoneNumber,
                                onValueChange = { phoneNumber = it },
                                modifier = Modifier.weight(1f),
                                label = { Text("Número") },
                                placeholder = { Text("Solo dígitos") },
                                shape = RoundedCornerShape(14.dp),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                                singleLine = true,
                            )
                        }
                        Spacer(Modifier.height(16.dp))
                        // Only digits are counted, but the raw text is what gets sent. For
                        // example, "55 123-4567" has 9 digits, so the button is enabled and the
                        // string goes out with its space and dash. "123 456" has 6 digits, so the
                        // button stays disabled.
                        val canSend = status == null && phoneNumber.filter { it.isDigit() }.length >= 7
                        Button(
                            onClick = {
                                onClearError()
                                onRequestPhoneCode(countryCode, phoneNumber) { nn, tc ->
                                    // A reply that lands after the back arrow leaves the number step as it is.
                                    if (phoneMode) {
                                        needsName = nn
                                        testCode = tc
                                        codeSent = true
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            enabled = canSend,
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = XtreamColors.EmeraldOnline),
                        ) {
                            Text("Enviar código", fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    } else {
                        // A null or blank test code hides this line, so it appears only when the
                        // caller supplies a code through onResult.
                        if (!testCode.isNullOrBlank()) {
                            Text(
                                "Código de prueba: $testCode",
                                color = XtreamColors.CyanAccent,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(bottom = 10.dp),
                            )
                        }
                        // An edit that would make the text longer than 6 characters is dropped,
                        // not shortened. Pasting "1234567" leaves the earlier value unchanged.
                        // Non-digit characters are not filtered here; the Number keyboard type
                        // only affects which keyboard is offered.
                        OutlinedTextField(
                            value = otpCode,
                            onValueChange = { if (it.length <= 6) otpCode = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Código de 6 dígitos") },
                            shape = RoundedCornerShape(14.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                        )
                        // The name field is shown only when onResult asked for it. The name value
                        // is passed to onVerifyPhoneCode either way, even when it is empty or was
                        // typed during an earlier attempt.
                        if (needsName) {
                            Spacer(Modifier.height(10.dp))
                            OutlinedTextField(
                                value = name,
                                onValueChange = { name = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Tu nombre") },
                                shape = RoundedCornerShape(14.dp),
                                singleLine = true,
                            )
                        }
                        Spacer(Modifier.height(16.dp))
                        // Verification needs a free status and exactly 6 characters of code. The
                        // name is not checked, even when needsName is true.
                        val canVerify = status == null && otpCode.length == 6
                        // This click does not call onClearError, unlike the other action buttons,
                        // so any existing error banner stays until the caller changes error.
                        Button(
                            onClick = { onVerifyPhoneCode(countryCode, phoneNumber, otpCode, name) },
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            enabled = canVerify,
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = XtreamColors.EmeraldOnline),
                        ) {
                            Text("Verificar y entrar", fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
            }

            // This row sits below the card and is the only place status text is shown. While it is
            // visible, every action button above it is disabled by the same status check.
            if (status != null) {
                Spacer(Modifier.height(20.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = XtreamColors.PurpleBright, strokeWidth = 2.5.dp)
                    Text(status, color = XtreamColors.PurpleBright, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
