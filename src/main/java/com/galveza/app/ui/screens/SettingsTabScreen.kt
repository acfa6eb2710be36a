/*
 * Shows the settings tab. The MENU page lists the other seven SettingsPage pages and the logout
 * row; each page edits a local draft and hands it to the caller through its callbacks, mostly
 * behind a "Guardar" button. The page shown is settingsPage, held by the caller so the top bar
 * can offer its back button: a menu row asks for its page through onOpenPage, and going back to
 * the menu calls onBackToMenu.
 * Results that arrive later (search results, friend requests, sent codes, saved profile) come
 * back through the completion lambdas the callbacks receive.
 */
package com.galveza.app.ui.screens

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galveza.app.data.AppSettings
import com.galveza.app.data.ChatStyle
import com.galveza.app.data.SearchUserItem
import com.galveza.app.data.UsageStats
import com.galveza.app.data.UserProfile
import com.galveza.app.data.formatBytes
import com.galveza.app.data.resolveMediaUrl
import com.galveza.app.ui.components.VerifiedBadge
import com.galveza.app.ui.theme.XtreamColors

/**
 * Callback contracts as used below: onSaveProfile(displayName, bio, siteUsername, avatar or null,
 * onDone(ok)); onSavePrivacy(showOnline, allowFriendRequests, phoneDiscoverable, visibility);
 * onSendPhoneCode(cc, phone, onSent(devCode or null)); onVerifyPhone(cc, phone, code, onDone);
 * onRespondRequest(userId, "enviar" | "aceptar" | "rechazar", onDone); onChatByPhone(cc, phone)
 * opens the chat with the owner of that number; onClearCache returns the freed bytes.
 */
@Composable
fun SettingsTabScreen(
    user: UserProfile,
    settings: AppSettings,
    chatStyle: ChatStyle,
    stats: UsageStats,
    notifPermissionGranted: Boolean,
    settingsPage: SettingsPage,
    onBackToMenu: () -> Unit,
    onOpenPage: (SettingsPage) -> Unit,
    onSaveSettings: (AppSettings) -> Unit,
    onChatStyleChange: (ChatStyle) -> Unit,
    onSaveProfile: (String, String, String, Uri?, (Boolean) -> Unit) -> Unit,
    onSavePrivacy: (Boolean, Boolean, Boolean, String) -> Unit,
    onSendPhoneCode: (String, String, (String?) -> Unit) -> Unit,
    onVerifyPhone: (String, String, String, () -> Unit) -> Unit,
    onSearchUsers: (String, (List<SearchUserItem>) -> Unit) -> Unit,
    onLoadRequests: ((List<SearchUserItem>, List<SearchUserItem>) -> Unit) -> Unit,
    onRespondRequest: (String, String, () -> Unit) -> Unit,
    onChatByPhone: (String, String) -> Unit,
    onSelectSearchUser: (SearchUserItem) -> Unit,
    onRequestNotif: () -> Unit,
    onTestNotification: () -> Unit,
    onClearCache: () -> Long,
    onResetStats: () -> Unit,
    onLogout: () -> Unit,
) {
    // The handler is only enabled away from MENU, so on the menu the back press goes on to
    // whichever handler comes next.
    BackHandler(enabled = settingsPage != SettingsPage.MENU) { onBackToMenu() }

    // The whole tab scrolls as one column, so a page placed here can't contain a vertically
    // scrolling lazy list, which needs a bounded height.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (settingsPage != SettingsPage.MENU) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBackToMenu) { Text("← Volver", color = XtreamColors.PurpleBright) }
                // getValue throws for a page missing from PAGE_TITLES. MENU is the only absent
                // page and this branch excludes it, so any new SettingsPage value needs an entry
                // there.
                Text(PAGE_TITLES.getValue(settingsPage), color = XtreamColors.TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Black)
            }
        }
        // State remembered inside a branch lives only while that page is shown. Going back to the
        // menu and reopening a page drops its unsaved drafts, typed codes and search results.
        when (settingsPage) {
            SettingsPage.MENU -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(user.avatar, 64)
                    Spacer(Modifier.width(14.dp))
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(user.displayName, color = XtreamColors.TextPrimary, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                            if (user.isCreator) { Spacer(Modifier.width(6.dp)); VerifiedBadge(16.dp) }
                        }
                        Text("@${user.username} • ${user.susEstado}", color = XtreamColors.TextSecondary, fontSize = 13.sp)
                    }
                }
                // The rows follow the insertion order of the linked map, which therefore is the
                // menu order.
                PAGE_TITLES.forEach { (p, title) ->
                    MenuRow(title, XtreamColors.TextPrimary) { onOpenPage(p) }
                }
                MenuRow("Cerrar sesión", XtreamColors.RoseDanger, onLogout)
            }

            SettingsPage.PROFILE -> {
                // Keying on user reseeds these drafts whenever the caller passes a user not equal
                // to the previous one, which also discards edits in progress at that moment.
                var displayName by remember(user) { mutableStateOf(user.displayName) }
                var bio by remember(user) { mutableStateOf(user.bio) }
                var siteUsername by remember(user) { mutableStateOf(user.username) }
                // The picked photo is not keyed on user. Null means "keep the current avatar", and
                // that is what onSaveProfile receives when nothing was picked.
                var avatarUri by remember { mutableStateOf<Uri?>(null) }
                var saving by remember { mutableStateOf(false) }
                // A cancelled pick returns null and is ignored, so an earlier pick stays.
                val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { if (it != null) avatarUri = it }
                SettingsCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A picked photo previews at once; it is uploaded only on "Guardar".
                        if (avatarUri != null) AsyncImage(model = avatarUri, contentDescription = "Avatar", modifier = Modifier.size(72.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                        else Avatar(user.avatar, 72)
                        Spacer(Modifier.width(14.dp))
                        OutlinedButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) { Text("Cambiar foto") }
                    }
                    // The name is capped at 40 characters; it is trimmed only when saved.
                    Field(displayName, "Nombre visible") { displayName = it.take(40) }
                    // The username is trimmed on every keystroke, so a typed space vanishes at
                    // once and can't be followed by more text, but a paste like "a b" keeps its
                    // inner space. It is capped at 30 characters.
                    Field(siteUsername, "Usuario") { siteUsername = it.trim().take(30) }
                    // The bio is multi-line and capped at 160 characters.
                    Field(bio, "Bio", single = false) { bio = it.take(160) }
                    // saving blocks a second submit until onDone runs. If onDone never arrives,
                    // the button stays on "Guardando..." and disabled until the page is left.
                    SaveButton(if (saving) "Guardando..." else "Guardar", !saving && displayName.isNotBlank() && siteUsername.isNotBlank()) {
                        saving = true
                        // onDone clears saving either way, but only a success drops the local pick
                        // so the preview falls back to user.avatar. After a failure the pick stays
                        // for another try.
                        onSaveProfile(displayName.trim(), bio.trim(), siteUsername, avatarUri) { ok -> saving = false; if (ok) avatarUri = null }
                    }
                }
                // Linking a phone: request a code, then verify it.
                SettingsCard {
                    Section("Teléfono")
                    Text(
                        user.phoneNumber?.let { "$it • " + if (user.phoneVerified) "verificado ✓" else "sin verificar" } ?: "Sin teléfono vinculado",
                        color = XtreamColors.TextSecondary, fontSize = 13.sp
                    )
                    // These phone states are separate from the "Chatear por número" ones on
                    // ADD_FRIENDS, so each page starts from "+34" and an empty number.
                    var cc by remember { mutableStateOf("+34") }
                    var phone by remember { mutableStateOf("") }
                    var code by remember { mutableStateOf("") }
                    var codeSent by remember { mutableStateOf(false) }
                    var devCode by remember { mutableStateOf<String?>(null) }
                    PhoneFields(cc, phone, { cc = it }, { phone = it })
                    // Any single digit enables sending, so "abc1" passes. The text goes out only
                    // trimmed, without other filtering.
                    SaveButton("Enviar código", phone.any(Char::isDigit)) {
                        // The completion marks the code as sent whatever dc is, and a non-null dc
                        // is shown as the test code.
                        onSendPhoneCode(cc.trim(), phone.trim()) { dc -> codeSent = true; devCode = dc }
                    }
                    if (codeSent) {
                        devCode?.let { Text("Código de prueba: $it", color = XtreamColors.CyanAccent, fontSize = 13.sp) }
                        // Input longer than 6 characters is rejected whole, so a 7-character paste
                        // leaves the field unchanged. The number keyboard is only a hint and
                        // doesn't filter characters.
                        Field(code, "Código de 6 dígitos", KeyboardType.Number) { if (it.length <= 6) code = it }
                        // Verifying is enabled from 4 characters, so 4- or 5-character codes can
                        // be submitted too.
                        SaveButton("Verificar", code.length >= 4) {
                            // The completion resets only the code step, and country code and
                            // number stay filled. Without a completion the code field remains for
                            // a retry.
                            onVerifyPhone(cc.trim(), phone.trim(), code.trim()) { codeSent = false; code = ""; devCode = null }
                        }
                    }
                }
            }

            SettingsPage.ADD_FRIENDS -> {
                var query by remember { mutableStateOf("") }
                // Null means no search yet and shows nothing. An empty list means a search found
                // nobody and shows "Sin resultados".
                var results by remember { mutableStateOf<List<SearchUserItem>?>(null) }
                var incoming by remember { mutableStateOf<List<SearchUserItem>>(emptyList()) }
                var outgoing by remember { mutableStateOf<List<SearchUserItem>>(emptyList()) }
                var reqVersion by remember { mutableStateOf(0) }
                // The effect runs once when the page appears and again on each reqVersion
                // increment. The lists change only when the completion delivers both of them.
                LaunchedEffect(reqVersion) { onLoadRequests { inc, out -> incoming = inc; outgoing = out } }
                // Every answer reloads the pending lists, so a handled request leaves them.
                val respond = { id: String, accion: String -> onRespondRequest(id, accion) { reqVersion++ } }
                SettingsCard {
                    Section("Buscar usuarios")
                    Field(query, "Nombre o @usuario") { query = it }
                    // Each search replaces the whole result list.
                    SaveButton("Buscar", query.isNotBlank()) { onSearchUsers(query) { results = it } }
                    results?.let { list ->
                        if (list.isEmpty()) Text("Sin resultados", color = XtreamColors.TextMuted, fontSize = 13.sp)
                        // Results stay as they were after "Agregar", and only the pending lists
                        // reload.
                        list.forEach { u ->
                            UserRow(u) {
                                TextButton(onClick = { onSelectSearchUser(u) }) { Text("Chatear", color = XtreamColors.CyanAccent) }
                                // Sending a request goes through respond, so the reload puts the
                                // new request under "Solicitudes enviadas".
                                TextButton(onClick = { respond(u.id, "enviar") }) { Text("Agregar", color = XtreamColors.PurpleBright) }
                            }
                        }
                    }
                }
                SettingsCard {
                    Section("Solicitudes recibidas")
                    if (incoming.isEmpty()) Text("No tienes solicitudes pendientes", color = XtreamColors.TextMuted, fontSize = 13.sp)
                    incoming.forEach { u ->
                        UserRow(u) {
                            TextButton(onClick = { respond(u.id, "aceptar") }) { Text("Aceptar", color = XtreamColors.EmeraldOnline) }
                            TextButton(onClick = { respond(u.id, "rechazar") }) { Text("Rechazar", color = XtreamColors.RoseDanger) }
                        }
                    }
                    // The sent-requests heading only appears when there is something under it.
                    // Cancelling uses the "rechazar" action with the other user's id.
                    if (outgoing.isNotEmpty()) Section("Solicitudes enviadas")
                    outgoing.forEach { u ->
                        UserRow(u) { TextButton(onClick = { respond(u.id, "rechazar") }) { Text("Cancelar", color = XtreamColors.TextSecondary) } }
                    }
                }
                SettingsCard {
                    Section("Chatear por número")
                    var cc by remember { mutableStateOf("+34") }
                    var phone by remember { mutableStateOf("") }
                    PhoneFields(cc, phone, { cc = it }, { phone = it })
                    // This has no completion, so the page gives no feedback of its own after the
                    // tap.
                    SaveButton("Abrir chat", phone.any(Char::isDigit)) { onChatByPhone(cc.trim(), phone.trim()) }
                }
            }

            SettingsPage.PRIVACY -> {
                // Like the profile drafts, these four reseed from user whenever a different user
                // value arrives.
                var showOnline by remember(user) { mutableStateOf(user.showOnlineStatus) }
                var allowFriends by remember(user) { mutableStateOf(user.allowFriendRequests) }
                var phoneDisc by remember(user) { mutableStateOf(user.phoneDiscoverable) }
                var visibility by remember(user) { mutableStateOf(user.profileVisibility) }
                SettingsCard {
                    Toggle("Mostrar cuando estoy en línea", showOnline) { showOnline = it }
                    Toggle("Permitir solicitudes de amistad", allowFriends) { allowFriends = it }
                    Toggle("Encontrable por mi teléfono", phoneDisc) { phoneDisc = it }
                    Section("Visibilidad del perfil")
                    // The values sent are "publico" and "amigos". A stored visibility matching
                    // neither leaves both chips unselected until one is tapped.
                    OptionChips(listOf("publico" to "Público", "amigos" to "Solo amigos"), visibility) { visibility = it }
                    // "Guardar" is always enabled here, with no comparison against the stored
                    // values, so unchanged values can be resent.
                    SaveButton("Guardar", true) { onSavePrivacy(showOnline, allowFriends, phoneDisc, visibility) }
                }
            }

            SettingsPage.MESSAGES -> {
                // Keying on settings reseeds the draft when new settings arrive. "Guardar" is
                // enabled only while the draft differs, so turning a switch on and off again
                // disables it.
                var draft by remember(settings) { mutableStateOf(settings) }
                SettingsCard {
                    Toggle("Confirmaciones de lectura", draft.readReceipts) { draft = draft.copy(readReceipts = it) }
                    Toggle("Guardar fotos recibidas en la galería", draft.autoSavePhotosToGallery) { draft = draft.copy(autoSavePhotosToGallery = it) }
                    Toggle("Subir fotos al servidor antes de enviar", draft.prefetchApi) { draft = draft.copy(prefetchApi = it) }
                    Toggle("Bloquear capturas de pantalla", draft.screenSecurity) { draft = draft.copy(screenSecurity = it) }
                    Section("Calidad de fotos enviadas")
                    // The quality values are "high", "standard" and "saver", and the labels are
                    // only what is displayed.
                    OptionChips(listOf("high" to "Alta", "standard" to "Normal", "saver" to "Ahorro"), draft.sendPhotoQuality) { draft = draft.copy(sendPhotoQuality = it) }
                    // The whole draft is sent. Once the caller passes back settings equal to it,
                    // the reseed disables the button again.
                    SaveButton("Guardar", draft != settings) { onSaveSettings(draft) }
                }
            }

            SettingsPage.APPEARANCE -> {
                var draft by remember(chatStyle) { mutableStateOf(chatStyle) }
                SettingsCard {
                    Section("Estilo de chat por defecto")
                    ChatStyleEditor(draft) { draft = it }
                    SaveButton("Guardar", draft != chatStyle) { onChatStyleChange(draft) }
                }
            }

            SettingsPage.NOTIFICATIONS -> {
                // This draft is separate from the MESSAGES one but is built from the same
                // settings, so saving here sends the message fields as they currently are in
                // settings.
                var draft by remember(settings) { mutableStateOf(settings) }
                SettingsCard {
                    Text(
                        if (notifPermissionGranted) "✅ Permiso de notificaciones concedido" else "🔕 Sin permiso de notificaciones",
                        color = if (notifPermissionGranted) XtreamColors.EmeraldOnline else XtreamColors.RoseDanger, fontWeight = FontWeight.Bold
                    )
                    // The switches below stay editable without permission, and only the request
                    // button and the test button depend on it.
                    if (!notifPermissionGranted) SaveButton("Permitir notificaciones", true, onRequestNotif)
                    Toggle("Notificaciones de mensajes", draft.notifEnabled) { draft = draft.copy(notifEnabled = it) }
                    Toggle("Sonido", draft.notifSound) { draft = draft.copy(notifSound = it) }
                    Toggle("Vibración", draft.notifVibrate) { draft = draft.copy(notifVibrate = it) }
                    Toggle("Mostrar el texto del mensaje", draft.notifPreview) { draft = draft.copy(notifPreview = it) }
                    SaveButton("Guardar", draft != settings) { onSaveSettings(draft) }
                    OutlinedButton(onClick = onTestNotification, enabled = notifPermissionGranted, modifier = Modifier.fillMaxWidth()) { Text("Enviar notificación de prueba") }
                }
            }

            SettingsPage.STORAGE -> {
                // Null until the first clear. The last freed amount stays shown, and resetting the
                // statistics doesn't clear it.
                var freed by remember { mutableStateOf<Long?>(null) }
                SettingsCard {
                    Section("Uso de datos")
                    StatRow("Datos enviados", formatBytes(stats.bytesSent))
                    StatRow("Datos recibidos", formatBytes(stats.bytesReceived))
                    StatRow("Mensajes enviados", stats.messagesSent.toString())
                    StatRow("Mensajes recibidos", stats.messagesReceived.toString())
                    StatRow("Fotos enviadas", stats.photosSent.toString())
                    StatRow("Stickers enviados", stats.stickersSent.toString())
                    // The figures shown come from stats, so they change only when the caller
                    // passes new stats.
                    OutlinedButton(onClick = onResetStats, modifier = Modifier.fillMaxWidth()) { Text("Reiniciar estadísticas") }
                }
                SettingsCard {
                    Section("Caché")
                    freed?.let { Text("Se liberaron ${formatBytes(it)}", color = XtreamColors.EmeraldOnline, fontSize = 13.sp) }
                    // onClearCache runs inside the click handler and its return value is shown at
                    // once. A second clear replaces the figure.
                    SaveButton("Limpiar caché", true) { freed = onClearCache() }
                }
            }
        }
    }
}

// Titles of the seven pages the menu opens, in menu order.
private val PAGE_TITLES = linkedMapOf(
    SettingsPage.PROFILE to "Perfil", SettingsPage.ADD_FRIENDS to "Añadir amigos", SettingsPage.PRIVACY to "Privacidad",
    SettingsPage.MESSAGES to "Mensajes", SettingsPage.APPEARANCE to "Apariencia", SettingsPage.NOTIFICATIONS to "Notificaciones",
    SettingsPage.STORAGE to "Almacenamiento",
)

/**
 * A card groups a page's controls on a rounded surface. The ColumnScope content gives children the
 * column's scope functions, such as weight.
 */
@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(XtreamColors.BgCard).padding(14.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp), content = content
)

@Composable
private fun Section(title: String) = Text(title, color = XtreamColors.PurpleBright, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp)

/**
 * The clip is applied before the background and the clickable, so both the fill and the press
 * ripple keep the rounded shape.
 */
@Composable
private fun MenuRow(title: String, color: Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(XtreamColors.BgCard).clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted title takes the spare width, which keeps the chevron at the right edge.
        Text(title, color = color, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Text("›", color = XtreamColors.TextMuted, fontSize = 20.sp)
    }
}

/**
 * The avatar falls back to a fixed default image when the resolved URL is blank. The elevated
 * background fills the circle behind images that have transparent areas.
 */
@Composable
private fun Avatar(url: String, sizeDp: Int) = AsyncImage(
    model = resolveMediaUrl(url).ifBlank { "https://cdn.discordapp.com/embed/avatars/0.png" }, contentDescription = "Avatar",
    modifier = Modifier.size(sizeDp.dp).clip(CircleShape).background(XtreamColors.BgCardElevated), contentScale = ContentScale.Crop
)

/**
 * The keyboard type only picks the on-screen keyboard and doesn't filter characters, so callers
 * limit input in onChange. single = false is for the bio.
 */
@Composable
private fun Field(value: String, label: String, keyboard: KeyboardType = KeyboardType.Text, single: Boolean = true, onChange: (String) -> Unit) =
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text(label) }, singleLine = single, shape = RoundedCornerShape(14.dp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboard), modifier = Modifier.fillMaxWidth()
    )

/**
 * Both fields ask for the phone keyboard. The country code is fixed at 88 dp and the number takes
 * the rest of the row, and neither field filters its text.
 */
@Composable
private fun PhoneFields(cc: String, phone: String, onCc: (String) -> Unit, onPhone: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(cc, onCc, Modifier.width(88.dp), label = { Text("País") }, singleLine = true,
            shape = RoundedCornerShape(14.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        OutlinedTextField(phone, onPhone, Modifier.weight(1f), label = { Text("Número") }, singleLine = true,
            shape = RoundedCornerShape(14.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
    }
}

/**
 * SaveButton serves every full-width primary action here, including send, verify, search, open
 * chat, permission request and cache clear, not only saving.
 */
@Composable
private fun SaveButton(text: String, enabled: Boolean, onClick: () -> Unit) = Button(
    onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
    colors = ButtonDefaults.buttonColors(containerColor = XtreamColors.PurplePrimary)
) { Text(text, fontWeight = FontWeight.Bold) }

/**
 * Only the switch reacts to taps, and a tap on the label does nothing.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = XtreamColors.TextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked, onChange, colors = SwitchDefaults.colors(checkedTrackColor = XtreamColors.PurplePrimary))
    }
}

/**
 * Each option pairs the stored value with its label. A chip is selected by value and tapping it
 * hands back the value, never the label.
 */
@Composable
internal fun OptionChips(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            FilterChip(
                selected = selected == value, onClick = { onSelect(value) }, label = { Text(label) },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = XtreamColors.BgCardElevated, labelColor = XtreamColors.TextSecondary,
                    selectedContainerColor = XtreamColors.PurplePrimary, selectedLabelColor = XtreamColors.TextPrimary
                )
            )
        }
    }
}

/**
 * The label takes the spare width, so the values line up at the right edge.
 */
@Composable
private fun StatRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = XtreamColors.TextSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = XtreamColors.TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The actions slot renders after the name and the optional badge, at the row's right end.
 */
@Composable
private fun UserRow(u: SearchUserItem, actions: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Avatar(u.avatar, 40)
        Spacer(Modifier.width(10.dp))
        Text(u.username, color = XtreamColors.TextPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        if (u.isCreator) { VerifiedBadge(14.dp); Spacer(Modifier.width(4.dp)) }
        actions()
    }
}
