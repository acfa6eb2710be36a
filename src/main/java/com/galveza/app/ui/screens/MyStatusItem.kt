/*
 * Renders the user's own status card as a lazy list item, letting the user either view their
 * existing stories or start a new one. All interaction goes through MutableState holders passed in
 * by the caller. Setting viewingIdx and viewingGroup opens a viewer. Clearing draftPhotoUri and
 * draftText before setting createSheetOpen opens an empty composer. The camera button instead
 * calls the supplied picker launcher, and whether myGroup is null decides the card's tap action,
 * the avatar ring width and the subtitle.
 */
package com.galveza.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galveza.app.data.StoryGroup
import com.galveza.app.data.UserProfile
import com.galveza.app.data.resolveMediaUrl
import com.galveza.app.ui.theme.XtreamColors

/** Mi estado */
@Composable
private fun LazyItemScope.MyStatusItem(
    myGroup: StoryGroup?,
    viewingIdx: MutableState<Int?>,
    viewingGroup: MutableState<StoryGroup?>,
    draftPhotoUri: MutableState<Uri?>,
    draftText: MutableState<String>,
    createSheetOpen: MutableState<Boolean>,
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    user: UserProfile,
) {
    // The card's tap depends on myGroup, but the avatar badge and the trailing add button always
    // open the composer.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(XtreamColors.BgCard)
            .border(1.dp, XtreamColors.BorderSubtle, RoundedCornerShape(20.dp))
            .clickable {
                // With stories present, the viewer starts at index 0 of this group. Without them,
                // the draft fields are reset first so the sheet never reopens showing leftover
                // photo or text.
                if (myGroup != null) { viewingIdx.value = 0; viewingGroup.value = myGroup }
                else { draftPhotoUri.value = null; draftText.value = ""; createSheetOpen.value = true }
            }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Layers the avatar and a small add badge. TopStart places the avatar, while the badge
        // sets its own BottomEnd alignment.
        Box(Modifier.size(60.dp), contentAlignment = Alignment.TopStart) {
            // Falls back to a fixed default avatar URL when resolveMediaUrl returns a blank
            // string. The ring is 3dp with stories and 1.5dp without. The 3dp padding plus a
            // second clip insets the photo inside the gradient ring.
            AsyncImage(
                model = resolveMediaUrl(user.avatar).ifBlank { "https://cdn.discordapp.com/embed/avatars/0.png" },
                contentDescription = "Mi estado",
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .border(
                        if (myGroup != null) 3.dp else 1.5.dp,
                        Brush.linearGradient(listOf(XtreamColors.PurpleBright, XtreamColors.CyanAccent)),
                        CircleShape
                    )
                    .padding(3.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
            // This badge has its own clickable nested inside the card's clickable, so a tap on it
            // opens an empty composer even when myGroup has stories. The 2dp border in the card
            // colour visually separates it from the avatar.
            Box(
                Modifier
                    .size(22.dp)
                    .align(Alignment.BottomEnd)
                    .clip(CircleShape)
                    .background(XtreamColors.EmeraldOnline)
                    .border(2.dp, XtreamColors.BgCard, CircleShape)
                    .clickable { draftPhotoUri.value = null; draftText.value = ""; createSheetOpen.value = true },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Add, contentDescription = "Nuevo estado", modifier = Modifier.size(15.dp), tint = Color(0xFF042F2E))
            }
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text the remaining width, keeping the two 40dp buttons pinned at
        // the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Mi estado", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black)
            // The count comes from myGroup.stories. For example, three stories read "3 estado(s)
            // activo(s) • Toca para ver", while a null group shows the publish hint instead.
            Text(
                if (myGroup != null) "${myGroup.stories.size} estado(s) activo(s) • Toca para ver"
                else "Toca para publicar texto o foto (24h)",
                color = XtreamColors.TextSecondary,
                fontSize = 13.sp
            )
        }
        // Opens the system media picker restricted to images. The chosen Uri is delivered to the
        // launcher's own callback, and this button does not touch draftPhotoUri or
        // createSheetOpen.
        IconButton(
            onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(XtreamColors.BgCardElevated),
        ) {
            Icon(Icons.Filled.PhotoCamera, contentDescription = "Galería/Cámara estado", tint = XtreamColors.CyanAccent)
        }
        Spacer(Modifier.width(6.dp))
        // Uses the same reset-then-open sequence as the badge, so a new status can be composed
        // whether or not stories already exist.
        IconButton(
            onClick = { draftPhotoUri.value = null; draftText.value = ""; createSheetOpen.value = true },
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(XtreamColors.PurplePrimary),
        ) {
            Icon(Icons.Filled.Add, contentDescription = "Crear estado", tint = Color.White)
        }
    }
}
