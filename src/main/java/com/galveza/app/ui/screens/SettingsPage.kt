/*
 * Defines eight settings page values, with MENU first (ordinal zero).
 */
package com.galveza.app.ui.screens

enum class SettingsPage {
    MENU,
    PROFILE,
    ADD_FRIENDS,
    PRIVACY,
    MESSAGES,
    APPEARANCE,
    NOTIFICATIONS,
    STORAGE
}
