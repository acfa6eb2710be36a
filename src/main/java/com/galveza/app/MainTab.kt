/*
 * The four tabs of the main screen, in bottom-bar order: Estados, Chats, Rachas and Ajustes.
 */
package com.galveza.app

enum class MainTab { STATUSES, CHATS, STREAKS, SETTINGS }
