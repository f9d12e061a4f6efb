package ru.garsario.garsario.feature.settings.ui

import ru.garsario.garsario.feature.chats.data.ChatSummary

/** The settings tab's badge, part by part: open reports, the admins chat, the suggestions chat, a ready update. */
data class SettingsBadgeParts(
    val reports: Int = 0,
    val admins: Int = 0,
    val suggestions: Int = 0,
    val update: Boolean = false,
) {
    val total: Int get() = reports + admins + suggestions + (if (update) 1 else 0)
}

/** Unread counts of the system chats the settings tab links to; the admins chat counts for an admin only. */
fun settingsBadgeParts(items: List<ChatSummary>, isAdmin: Boolean, updateReady: Boolean): SettingsBadgeParts {
    fun unread(key: String) = items.firstOrNull { it.systemKey == key }?.unread ?: 0
    return SettingsBadgeParts(
        admins = if (isAdmin) unread("admins") else 0,
        suggestions = unread("suggestions"),
        update = updateReady,
    )
}
