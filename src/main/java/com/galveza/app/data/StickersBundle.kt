/*
 * Groups stickers into mine, defaults and community lists, each empty unless given.
 */
package com.galveza.app.data

data class StickersBundle(
	val mine: List<StickerItem> = emptyList(),
	val defaults: List<StickerItem> = emptyList(),
	val community: List<StickerItem> = emptyList(),
)
