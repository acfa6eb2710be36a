/*
 * Bottom sheet (a dialog anchored at the bottom) for starting a conversation. In "Chat" mode a tap
 * on a friend opens the chat with them; in "Nuevo grupo" mode the user names the group, ticks the
 * members and presses "Crear". Both actions, "Cerrar" and the back key close the sheet through
 * onDismiss, and the search field narrows the friend list by name in either mode.
 */
package com.galveza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.galveza.app.data.ChatPeer
import com.galveza.app.data.resolveMediaUrl
import com.galveza.app.ui.components.VerifiedBadge
import com.galveza.app.ui.theme.XtreamColors

/**
 * onOpenChat receives the picked friend; onCreateGroup receives the trimmed group name and the
 * picked member ids in list order. "Crear" is enabled once there is a name and one member.
 */
@Composable
fun ComposeSheet(
    friends: List<ChatPeer>,
    onDismiss: () -> Unit,
    onOpenChat: (ChatPeer) -> Unit,
    onCreateGroup: (String, List<String>) -> Unit,
) {
    // These are plain remember states, so they live only while the sheet is in composition and
    // start over each time it is shown.
    var groupMode by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var groupName by remember { mutableStateOf("") }
    // The selection is replaced with a new immutable set on every toggle, which is how the state
    // change is noticed. Switching to Chat and back, or hiding a friend with the search, leaves
    // their id selected.
    var selected by remember { mutableStateOf(setOf<String>()) }
    // Groups can't be members of a group, so group mode lists people only.
    val shown = friends.filter {
        (!groupMode || !it.isGroup) && (query.isBlank() || it.username.contains(query.trim(), ignoreCase = true))
    }

    // With usePlatformDefaultWidth off, the content can span the full screen width, so the dimmed
    // Box covers everything and the sheet sits at the bottom.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)), contentAlignment = Alignment.BottomCenter) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                    .background(XtreamColors.BgSurface)
                    .navigationBarsPadding()
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Nuevo mensaje", color = XtreamColors.TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                    TextButton(onClick = onDismiss) { Text("Cerrar", color = XtreamColors.TextSecondary) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Switching modes only flips groupMode. The group name, the query and the
                    // ticked ids are all kept.
                    listOf(false to "Chat", true to "Nuevo grupo").forEach { (mode, label) ->
                        FilterChip(
                            selected = groupMode == mode, onClick = { groupMode = mode }, label = { Text(label) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = XtreamColors.BgCard, labelColor = XtreamColors.TextSecondary,
                                selectedContainerColor = XtreamColors.PurplePrimary, selectedLabelColor = XtreamColors.TextPrimary
                            )
                        )
                    }
                }
                if (groupMode) {
                    // Input is cut to 60 characters, e.g. a pasted 75-character name keeps only
                    // its first 60.
                    OutlinedTextField(
                        value = groupName, onValueChange = { groupName = it.take(60) }, singleLine = true,
                        label = { Text("Nombre del grupo") }, modifier = Modifier.fillMaxWidth()
                    )
                }
                // The query is trimmed only when filtering, so the field keeps any spaces the user
                // typed.
                OutlinedTextField(
                    value = query, onValueChange = { query = it }, singleLine = true,
                    label = { Text("Buscar amigo") }, modifier = Modifier.fillMaxWidth()
                )
                // This text covers only an empty friend list. A search that matches nobody just
                // leaves the list empty with no message.
                if (friends.isEmpty()) {
                    Text("Aún no tienes amigos. Agrégalos desde Ajustes.", color = XtreamColors.TextMuted, fontSize = 13.sp)
                }
                // The list is capped at 320 dp and scrolls past that, keeping the header and the
                // "Crear" button on screen.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                    items(shown, key = { it.id }) { f ->
                        val ticked = selected.contains(f.id)
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable {
                                // In group mode a tap toggles the friend's id. In Chat mode it
                                // opens that friend, which can also be a group, and then closes
                                // the sheet.
                                if (groupMode) selected = if (ticked) selected - f.id else selected + f.id
                                else { onOpenChat(f); onDismiss() }
                            }.padding(vertical = 8.dp, horizontal = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            AsyncImage(
                                model = resolveMediaUrl(f.avatar).ifBlank { "https://cdn.discordapp.com/embed/avatars/0.png" },
                                contentDescription = f.username,
                                modifier = Modifier.size(42.dp).clip(CircleShape),
                                contentScale = ContentScale.Crop
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(f.username, color = XtreamColors.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            if (f.isCreator) { Spacer(Modifier.width(4.dp)); VerifiedBadge(14.dp) }
                            // The weighted spacer pushes the checkbox to the row's end, whatever
                            // the name's length.
                            Spacer(Modifier.weight(1f))
                            if (groupMode) {
                                // onCheckedChange is null, so the box is display-only and the
                                // row's click is the only way to tick it.
                                Checkbox(
                                    checked = ticked, onCheckedChange = null,
                                    colors = CheckboxDefaults.colors(checkedColor = XtreamColors.PurplePrimary, uncheckedColor = XtreamColors.TextMuted)
                                )
                            }
                        }
                    }
                }
                if (groupMode) {
                    // The group is created first and the sheet closes after. Ids that are no
                    // longer in friends are dropped by the filter, even if they are still in
                    // selected.
                    Button(
                        onClick = {
                            // Ids follow the friend list order, whatever order they were ticked in.
                            onCreateGroup(groupName.trim(), friends.map { it.id }.filter { selected.contains(it) })
                            onDismiss()
                        },
                        enabled = groupName.isNotBlank() && selected.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = XtreamColors.PurplePrimary, disabledContainerColor = XtreamColors.BgCardElevated)
                    ) {
                        // The label colour repeats the button's enabled condition, so the two need
                        // to change together.
                        Text("Crear", fontWeight = FontWeight.Bold, color = if (groupName.isNotBlank() && selected.isNotEmpty()) Color.White else XtreamColors.TextMuted)
                    }
                    // The count is the raw set size, so it includes ticked friends hidden by the
                    // search and ids no longer in friends, which "Crear" would not send.
                    Text("${selected.size} seleccionado(s)", color = XtreamColors.TextSecondary, fontSize = 12.sp)
                }
            }
        }
    }
}
