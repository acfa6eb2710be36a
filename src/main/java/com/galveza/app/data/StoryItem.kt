/*
 * Describes one story: media type (defaulting to "text"), media URL, caption, background style
 * string, display duration in seconds (default 6), creation time, and whether the current user
 * viewed it and its view count.
 */
package com.galveza.app.data

data class StoryItem(
	val id: Long,
	val mediaType: String = "text",
	val mediaUrl: String = "",
	val caption: String = "",
	val bgStyle: String = "from-[#7c12e8] via-fuchsia-600 to-indigo-900",
	val durationSec: Int = 6,
	val createdAt: String = "",
	val viewedByMe: Boolean = false,
	val viewsCount: Int = 0,
)
