/*
 * Holds one user's stories with their username, avatar, creator, self and unseen flags, and a
 * latestCreatedAt string that defaults to empty.
 */
package com.galveza.app.data

data class StoryGroup(
	val userId: String,
	val username: String,
	val avatar: String,
	val isCreator: Boolean = false,
	val isMe: Boolean = false,
	val hasUnseen: Boolean = false,
	val latestCreatedAt: String = "",
	val stories: List<StoryItem> = emptyList(),
)
