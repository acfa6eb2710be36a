/*
 * Four bottom-bar items are drawn into the caller's RowScope. Each item's click writes a MainTab
 * into the shared currentTab state, and an item shows as selected when currentTab equals its tab,
 * so anything reading currentTab follows the change. Only the statuses item does more: it also
 * launches a fetch on the given scope that replaces storyGroups. The statuses badge uses
 * unseenStoriesCount, a plain Int fixed when the instance is built, while the chats badge reads
 * totalUnread during composition and so tracks later changes.
 */
package com.galveza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.galveza.app.data.StoryGroup
import com.galveza.app.ui.theme.XtreamColors
import kotlinx.coroutines.launch

// Contenido de la barra de navegación inferior: Estados (recarga las historias al entrar), Chats, Rachas y Ajustes.
class NavigationBarContent(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val api: com.galveza.app.data.XtreamApi,
    private val currentTab: androidx.compose.runtime.MutableState<MainTab>,
    private val storyGroups: androidx.compose.runtime.MutableState<List<StoryGroup>>,
    private val unseenStoriesCount: Int,
    private val totalUnread: androidx.compose.runtime.MutableState<Int>,
) {
    /**
     * invoke is an operator, so an instance can be called like a composable function and passed a
     * RowScope. NavigationBarItem is a RowScope extension, which is why the items sit inside
     * with(rowScope).
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        with(rowScope) {
            // The tab is set before the fetch is launched, so the selection changes at once while
            // stories load. The launch is not awaited, and each tap starts a separate call to
            // getStories.
            NavigationBarItem(
                selected = currentTab.value == MainTab.STATUSES,
                onClick = {
                    currentTab.value = MainTab.STATUSES
                    scope.launch { storyGroups.value = api.getStories() }
                },
                icon = {
                    BadgedBox(badge = {
                        if (unseenStoriesCount > 0) Badge { Text(unseenStoriesCount.toString()) }
                    }) {
                        // Icons have no content description; the label text names each item.
                        Icon(Icons.Filled.AccountCircle, contentDescription = null)
                    }
                },
                label = { Text("Estados") },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = XtreamColors.FuchsiaAccent,
                    selectedTextColor = XtreamColors.FuchsiaAccent,
                    indicatorColor = XtreamColors.FuchsiaAccent.copy(alpha = 0.22f),
                    unselectedIconColor = XtreamColors.TextMuted,
                    unselectedTextColor = XtreamColors.TextMuted,
                ),
            )
            // The badge shows only for a count above zero. For example, 5 shows "5" and 0 shows no
            // badge. Because totalUnread.value is read inside the badge lambda, writes to that
            // state redraw the badge.
            NavigationBarItem(
                selected = currentTab.value == MainTab.CHATS,
                onClick = { currentTab.value = MainTab.CHATS },
                icon = {
                    BadgedBox(badge = {
                        if (totalUnread.value > 0) Badge { Text(totalUnread.value.toString()) }
                    }) {
                        Icon(Icons.Filled.Email, contentDescription = null)
                    }
                },
                label = { Text("Chats") },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = XtreamColors.PurpleBright,
                    selectedTextColor = XtreamColors.PurpleBright,
                    indicatorColor = XtreamColors.PurplePrimary.copy(alpha = 0.24f),
                    unselectedIconColor = XtreamColors.TextMuted,
                    unselectedTextColor = XtreamColors.TextMuted,
                ),
            )
            // Streaks and settings only switch the tab; they have no badge and load no data.
            NavigationBarItem(
                selected = currentTab.value == MainTab.STREAKS,
                onClick = { currentTab.value = MainTab.STREAKS },
                icon = { Icon(Icons.Filled.Star, contentDescription = null) },
                label = { Text("Rachas") },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Color(0xFFFB923C),
                    selectedTextColor = Color(0xFFFB923C),
                    indicatorColor = Color(0x33F97316),
                    unselectedIconColor = XtreamColors.TextMuted,
                    unselectedTextColor = XtreamColors.TextMuted,
                ),
            )
            // All four items share TextMuted for their unselected icon and text, so only the
            // selected colours and indicator tell them apart.
            NavigationBarItem(
                selected = currentTab.value == MainTab.SETTINGS,
                onClick = { currentTab.value = MainTab.SETTINGS },
                icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
                label = { Text("Ajustes") },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = XtreamColors.CyanAccent,
                    selectedTextColor = XtreamColors.CyanAccent,
                    indicatorColor = XtreamColors.CyanAccent.copy(alpha = 0.2f),
                    unselectedIconColor = XtreamColors.TextMuted,
                    unselectedTextColor = XtreamColors.TextMuted,
                ),
            )
        }
    }
}
