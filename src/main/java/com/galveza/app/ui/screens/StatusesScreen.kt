/*
 * Shows the statuses tab: a list of story groups split into the user's own group, groups with
 * unseen stories and fully seen groups, plus a bottom sheet for composing a text or photo status
 * and a full-screen viewer that steps through one group's stories. All UI state lives in local
 * remembered variables inside StatusesTabScreen, and data leaves only through the callbacks it is
 * given. The create callbacks receive a completion lambda, and only that lambda clears the posting
 * flag, closes the sheet and resets the draft. The viewer is driven by viewingGroup and
 * viewingIdx, and a LaunchedEffect keyed on the current story id records the view, waits and then
 * advances.
 */
package com.galveza.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.galveza.app.data.StoryGroup
import com.galveza.app.data.UserProfile
import com.galveza.app.data.resolveMediaUrl
import com.galveza.app.ui.components.VerifiedBadge
import com.galveza.app.ui.components.formatChatTime
import com.galveza.app.ui.theme.XtreamColors
import kotlinx.coroutines.delay

// Tailwind-style gradient presets
private val STORY_GRADIENTS = listOf(
    "from-[#7c12e8] via-fuchsia-600 to-indigo-900" to listOf(Color(0xFF7C12E8), Color(0xFFC026D3), Color(0xFF312E81)),
    "from-pink-600 via-rose-500 to-amber-500" to listOf(Color(0xFFDB2777), Color(0xFFF43F5E), Color(0xFFF59E0B)),
    "from-cyan-500 via-blue-600 to-indigo-900" to listOf(Color(0xFF06B6D4), Color(0xFF2563EB), Color(0xFF312E81)),
    "from-emerald-500 via-teal-600 to-slate-900" to listOf(Color(0xFF10B981), Color(0xFF0D9488), Color(0xFF0F172A)),
    "from-[#9146FF] via-purple-700 to-[#070312]" to listOf(Color(0xFF9146FF), Color(0xFF7E22CE), Color(0xFF070312)),
    "from-[#FE2C55] via-fuchsia-700 to-[#25F4EE]" to listOf(Color(0xFFFE2C55), Color(0xFFA21CAF), Color(0xFF25F4EE))
)

/**
 * Finds the preset whose key string equals style exactly and builds a linear gradient from its
 * colors. Any unknown, misspelled or empty style falls back to the first preset, so a story whose
 * bgStyle is not in the table still gets a background.
 */
private fun gradientForStyle(style: String): Brush {
    val colors = STORY_GRADIENTS.firstOrNull { it.first == style }?.second ?: STORY_GRADIENTS[0].second
    return Brush.linearGradient(colors)
}

/**
 * Callback contracts as used below: onCreateTextStatus(trimmed text, gradient key, onDone),
 * onCreatePhotoStatus(uri, trimmed caption, onDone), onViewStory(story id, reaction), where
 * reaction is "" for a plain view and an emoji for a reaction, and onDeleteStory(story id).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatusesTabScreen(
    user: UserProfile,
    storyGroups: List<StoryGroup>,
    onCreateTextStatus: (String, String, () -> Unit) -> Unit,
    onCreatePhotoStatus: (Uri, String, () -> Unit) -> Unit,
    onViewStory: (Long, String) -> Unit,
    onDeleteStory: (Long) -> Unit
) {
    // A non-null value opens the full-screen viewer for that group, and setting it back to null
    // closes it.
    var viewingGroup by remember { mutableStateOf<StoryGroup?>(null) }
    // Index into viewingGroup.stories. It is clamped before use, so an out-of-range value cannot
    // crash the viewer.
    var viewingIdx by remember { mutableStateOf(0) }
    var createSheetOpen by remember { mutableStateOf(false) }
    var draftText by remember { mutableStateOf("") }
    // Index into STORY_GRADIENTS. It is only assigned from forEachIndexed over that list, so it
    // stays within the list's range.
    var draftBgIndex by remember { mutableStateOf(0) }
    // When non-null, the sheet switches into photo mode: it shows a photo preview, hides the color
    // swatches and publishes through onCreatePhotoStatus.
    var draftPhotoUri by remember { mutableStateOf<Uri?>(null) }
    // True between pressing Publish and the caller invoking the completion lambda. While it is
    // true, the sheet cannot be dismissed and the Publish button is disabled.
    var posting by remember { mutableStateOf(false) }

    // Recomputed only when storyGroups changes. If several groups have isMe set, only the first
    // one is used.
    val myGroup = remember(storyGroups) { storyGroups.firstOrNull { it.isMe } }
    // The unseen and seen filters split the other users' groups into two disjoint sections by
    // hasUnseen. The own group is excluded from both.
    val unseenGroups = remember(storyGroups) { storyGroups.filter { !it.isMe && it.hasUnseen } }
    val seenGroups = remember(storyGroups) { storyGroups.filter { !it.isMe && !it.hasUnseen } }

    // A null uri from a cancelled pick is ignored. A picked image becomes the draft photo and
    // opens the sheet, whether the picker was launched from inside the sheet or not.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            draftPhotoUri = uri
            createSheetOpen = true
        }
    }

    // Item order: the own-status row, the Recientes section, the Vistos section, then an empty
    // message if neither section has entries.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            // My status row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Tapping the row opens the viewer on the user's own first story when they
                        // have any. Otherwise it opens the composer.
                        if (myGroup != null) {
                            viewingGroup = myGroup
                            viewingIdx = 0
                        } else {
                            createSheetOpen = true
                        }
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .border(3.dp, XtreamColors.FuchsiaAccent, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "📸",
                        fontSize = 22.sp
                    )
                }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        if (myGroup != null) "Mi estado" else "Agregar estado",
                        color = Color.White,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 16.sp
                    )
                    Text(
                        if (myGroup != null)
                            "Sube, modifica o revisa vistas"
                        else
                            "Visible por 24 horas",
                        color = XtreamColors.TextSecondary,
                        fontSize = 13.sp
                    )
                }
                // This button always opens the composer, even when the user already has stories.
                // Its own click is handled by the button, not by the clickable row around it.
                OutlinedButton(
                    onClick = { createSheetOpen = true },
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("📷 Crear")
                }
            }
        }

        if (unseenGroups.isNotEmpty()) {
            item {
                Text(
                    "Recientes",
                    color = XtreamColors.TextSecondary,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 13.sp
                )
            }
            // The section prefixes keep each item key distinct from keys in the other section.
            items(unseenGroups, key = { "rec_${it.userId}" }) { group ->
                StoryGroupRow(
                    group = group,
                    viewed = false,
                    onClick = {
                        viewingGroup = group
                        viewingIdx = 0
                    }
                )
            }
        }

        if (seenGroups.isNotEmpty()) {
            item {
                Text(
                    "Vistos",
                    color = XtreamColors.TextSecondary,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 13.sp
                )
            }
            items(seenGroups, key = { "seen_${it.userId}" }) { group ->
                StoryGroupRow(
                    group = group,
                    viewed = true,
                    onClick = {
                        viewingGroup = group
                        viewingIdx = 0
                    }
                )
            }
        }

        // Only other users' groups count here, so a user who has only their own stories still sees
        // the empty message below their row.
        if (unseenGroups.isEmpty() && seenGroups.isEmpty()) {
            item {
                Text("No hay estados", color = XtreamColors.TextSecondary, fontSize = 14.sp)
            }
        }
    }

    if (createSheetOpen) {
        // Dismissal is ignored while a post is in flight. Closing the sheet otherwise leaves the
        // draft text, photo and color in place, so reopening it shows the previous draft.
        ModalBottomSheet(
            onDismissRequest = { if (!posting) createSheetOpen = false },
            containerColor = XtreamColors.BgSurface,
            contentColor = Color.White
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    text = if (draftPhotoUri != null) "📷 Nuevo Estado con Foto" else "✨ Nuevo Estado (24h)",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black
                )
                // Preview
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(gradientForStyle(STORY_GRADIENTS[draftBgIndex].first)),
                    contentAlignment = Alignment.Center
                ) {
                    // A picked photo covers the gradient preview completely because it is cropped
                    // to fill the box.
                    if (draftPhotoUri != null) {
                        AsyncImage(
                            model = draftPhotoUri,
                            contentDescription = "Foto estado",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // Shows the placeholder hint when the draft is empty or whitespace only.
                        Text(
                            text = draftText.ifBlank { "Escribe tu estado aquí..." },
                            modifier = Modifier.padding(20.dp),
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                // The swatches appear only in text mode, since a photo status sends no style.
                // Tapping a swatch selects it, and the selected one gets a thicker, opaque white
                // border.
                if (draftPhotoUri == null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        STORY_GRADIENTS.forEachIndexed { index, pair ->
                            val sel = draftBgIndex == index
                            Box(
                                modifier = Modifier
                                    .size(34.dp)
                                    .clip(CircleShape)
                                    .background(gradientForStyle(pair.first))
                                    .border(
                                        if (sel) 3.dp else 1.dp,
                                        if (sel) Color.White else Color.White.copy(alpha = 0.25f),
                                        CircleShape
                                    )
                                    .clickable { draftBgIndex = index }
                            )
                        }
                    }
                }

                // Any edit that would push the length past 280 characters is dropped entirely. For
                // example, a paste that would produce 285 characters leaves the field as it was
                // rather than truncating.
                OutlinedTextField(
                    value = draftText,
                    onValueChange = { if (it.length <= 280) draftText = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = {
                        Text(if (draftPhotoUri != null) "Añade un texto a tu foto..." else "¿Qué estás pensando?")
                    },
                    maxLines = 3,
                    shape = RoundedCornerShape(14.dp)
                )

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Launches the system picker for images only. The result arrives in
                    // photoPicker above and replaces any earlier draft photo.
                    OutlinedButton(
                        onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        modifier = Modifier.height(50.dp),
                        shape = RoundedCornerShape(14.dp)
                    ) { Text("Elegir foto") }

                    // Sets posting first and then hands off to the matching callback, which must
                    // call the completion lambda to re-enable the sheet. The button is enabled
                    // with a photo alone, but a text-only status needs non-blank trimmed text. For
                    // example, a draft of "   " with no photo keeps it disabled.
                    Button(
                        onClick = {
                            posting = true
                            val photo = draftPhotoUri
                            if (photo != null) {
                                // On completion, the photo branch clears both the photo and the
                                // text, which returns the sheet to text mode for the next post.
                                onCreatePhotoStatus(photo, draftText.trim()) {
                                    posting = false
                                    createSheetOpen = false
                                    draftPhotoUri = null
                                    draftText = ""
                                }
                            } else {
                                // Sends the key string of the chosen preset, which
                                // gradientForStyle can map back later. On completion only the text
                                // is cleared, so draftBgIndex keeps the last color for the next
                                // text status.
                                onCreateTextStatus(draftText.trim(), STORY_GRADIENTS[draftBgIndex].first) {
                                    posting = false
                                    createSheetOpen = false
                                    draftText = ""
                                }
                            }
                        },
                        modifier = Modifier.weight(1f).height(50.dp),
                        enabled = !posting && (draftPhotoUri != null || draftText.trim().isNotEmpty()),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = XtreamColors.PurplePrimary)
                    ) {
                        Text(if (posting) "Publicando..." else "Publicar")
                    }
                }
            }
        }
    }

    // Full-screen viewer
    viewingGroup?.let { group ->
        val idx = viewingIdx.coerceIn(0, (group.stories.size - 1).coerceAtLeast(0))
        // The index is clamped to the story range first. If the group has no stories at all,
        // getOrNull returns null and the let block exits without drawing anything.
        val story = group.stories.getOrNull(idx) ?: return@let
        // Keyed on story.id, so moving to another story cancels the pending delay and starts a
        // fresh timer. This applies whether the move comes from the timer or a tap. The effect
        // records a plain view, then waits durationSec clamped to 4..15 seconds (2 gives 4 s, 30
        // gives 15 s). It then advances, or closes the viewer after the last story. Leaving the
        // composition also cancels it.
        LaunchedEffect(story.id) {
            onViewStory(story.id, "")
            delay(story.durationSec.coerceIn(4, 15) * 1000L)
            if (idx + 1 < group.stories.size) viewingIdx = idx + 1 else viewingGroup = null
        }
        // Turning off the platform default width lets the dialog content fill the whole screen
        // instead of the standard dialog width.
        Dialog(
            onDismissRequest = { viewingGroup = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // Only "text" stories use their bgStyle gradient. Every other media type gets a solid
            // black background, built as a two-stop black gradient so both branches produce a
            // Brush.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        if (story.mediaType == "text") gradientForStyle(story.bgStyle)
                        else Brush.verticalGradient(listOf(Color.Black, Color.Black))
                    )
            ) {
                // A non-text story with a blank mediaUrl falls through to the caption view, so it
                // still shows its caption text.
                if (story.mediaType != "text" && story.mediaUrl.isNotBlank()) {
                    AsyncImage(
                        model = story.mediaUrl.resolveMediaUrl(),
                        contentDescription = "Estado",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Box(
                        modifier = Modifier.fillMaxSize().padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            story.caption,
                            color = Color.White,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Black,
                            textAlign = TextAlign.Center,
                            lineHeight = 34.sp
                        )
                    }
                }
                // Tap zones
                Row(modifier = Modifier.fillMaxSize()) {
                    // The left third of the screen steps back one story, or closes the viewer when
                    // already on the first story. These zones are drawn after the content so they
                    // receive taps over it, and before the top bar so its buttons stay on top.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable {
                                if (idx > 0) viewingIdx = idx - 1 else viewingGroup = null
                            }
                    )
                    // The right two thirds step forward one story, or close the viewer on the last
                    // story. This mirrors the timer's behavior in the LaunchedEffect.
                    Box(
                        modifier = Modifier
                            .weight(2f)
                            .fillMaxHeight()
                            .clickable {
                                if (idx + 1 < group.stories.size) viewingIdx = idx + 1 else viewingGroup = null
                            }
                    )
                }
                // Top bar
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // One progress segment per story. Segments up to and including the current
                        // index are solid. For example, with 4 stories and idx 1, the first two
                        // are white and the last two are faded.
                        group.stories.forEachIndexed { i, _ ->
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(3.dp)
                                    .clip(RoundedCornerShape(50))
                                    .background(
                                        if (i <= idx) Color.White else Color.White.copy(alpha = 0.35f)
                                    )
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Falls back to a fixed default avatar URL when the resolved avatar URL is
                        // blank.
                        AsyncImage(
                            model = group.avatar.resolveMediaUrl().ifBlank { "https://cdn.discordapp.com/embed/avatars/0.png" },
                            contentDescription = group.username,
                            modifier = Modifier.size(38.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(group.username, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black)
                                if (group.isCreator) VerifiedBadge(15.dp)
                            }
                            Text(
                                formatChatTime(story.createdAt),
                                color = Color.White.copy(alpha = 0.8f),
                                fontSize = 12.sp
                            )
                        }
                        // Only the owner sees the view count and the delete action. Deleting
                        // closes the viewer instead of moving on to the next story.
                        if (group.isMe) {
                            Text("👁️ ${story.viewsCount}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(8.dp))
                            IconButton(onClick = {
                                onDeleteStory(story.id)
                                viewingGroup = null
                            }) { Text("Eliminar") }
                        }
                        // Close only clears viewingGroup. viewingIdx keeps its old value, but
                        // every entry point resets it to 0 before opening.
                        IconButton(onClick = { viewingGroup = null }) { Text("Cerrar") }
                    }
                }
                // Bottom bar
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .background(Color.Black.copy(alpha = 0.45f))
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // For text stories the caption is already the centered body text, so the
                    // bottom bar shows it only for media stories.
                    if (story.mediaType != "text" && story.caption.isNotBlank()) {
                        Text(
                            story.caption,
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(10.dp))
                    }
                    // Reactions are offered only on other users' stories. A tap reuses onViewStory
                    // with the emoji as its second argument and does not close or advance the
                    // viewer.
                    if (!group.isMe) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            listOf("❤️", "🔥", "😂", "😮", "👏", "💜").forEach { emoji ->
                                Text(
                                    emoji,
                                    fontSize = 26.sp,
                                    modifier = Modifier.clickable {
                                        onViewStory(story.id, emoji)
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one story group as a tappable card: the avatar with a ring, the username with an
 * optional verified badge, and a line giving the story count and the time of the latest story.
 * When viewed is true the ring is thin and a single muted color; otherwise it is thicker with a
 * two-color accent gradient.
 */
@Composable
private fun StoryGroupRow(group: StoryGroup, viewed: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(XtreamColors.BgCard)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Uses the same fallback avatar URL as the viewer's top bar when the resolved URL is
        // blank.
        val avatar = group.avatar.resolveMediaUrl().ifBlank { "https://cdn.discordapp.com/embed/avatars/0.png" }
        val ringBrush = if (viewed) {
            Brush.linearGradient(listOf(XtreamColors.TextMuted, XtreamColors.TextMuted))
        } else {
            Brush.linearGradient(listOf(XtreamColors.FuchsiaAccent, XtreamColors.CyanAccent))
        }
        // Modifier order matters here: the border is drawn on the outer circle, the padding then
        // insets the image 3 dp inside that ring, and the second clip rounds the inset image so it
        // does not touch the ring.
        AsyncImage(
            model = avatar,
            contentDescription = group.username,
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .border(if (viewed) 1.5.dp else 3.dp, ringBrush, CircleShape)
                .padding(3.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(group.username, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                if (group.isCreator) VerifiedBadge(15.dp)
            }
            // The count is the number of stories in the group. The time comes from latestCreatedAt
            // through the same formatter the viewer uses for a single story.
            Text(
                "${group.stories.size} actualización(es) • ${formatChatTime(group.latestCreatedAt)}",
                color = XtreamColors.TextSecondary,
                fontSize = 13.sp
            )
        }
    }
}
