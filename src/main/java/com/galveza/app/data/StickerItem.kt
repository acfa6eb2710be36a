/*
 * Holds one sticker's id, name, image URL and an optional sound URL, null unless given.
 */
package com.galveza.app.data

data class StickerItem(
	val id: Long,
	val name: String,
	val imageUrl: String,
	val soundUrl: String? = null,
)
