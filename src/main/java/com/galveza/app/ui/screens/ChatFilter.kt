/*
 * Defines four fixed filter values in this declaration order.
 */
package com.galveza.app.ui.screens

enum class ChatFilter { ALL, UNREAD, GROUPS, STREAKS }
