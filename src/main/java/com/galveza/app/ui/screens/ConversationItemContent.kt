package com.galveza.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galveza.app.data.ChatPeer
import com.galveza.app.data.ConversationItem
import com.galveza.app.data.UserProfile

// Content of one conversation row in the chat list, followed by an inset divider.
internal fun conversationItemContent(
    items: List<ConversationItem>,
    pinnedPeers: Set<String>,
    archivedPeers: Set<String>,
    user: UserProfile,
    onOpenChat: (ChatPeer) -> Unit,
    onToggleArchive: (String, Boolean) -> Unit,
    moreMenuPeer: MutableState<ChatPeer?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val isPinned = pinnedPeers.contains(item.usuario.id)
    val isArchived = archivedPeers.contains(item.usuario.id)
    SwipeableConversationRow(
        user,
        item,
        isPinned,
        isArchived,
        { onOpenChat(item.usuario) },
        { onToggleArchive(item.usuario.id, !isArchived) },
        { moreMenuPeer.value = item.usuario },
    )
    HorizontalDivider(modifier = Modifier.padding(start = 86.dp), color = Color.White.copy(alpha = 0.05f))
}
