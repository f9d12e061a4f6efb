package ru.garsario.garsario.feature.chats.ui.list

/**
 * UI-ops меню «⋯».
 */
enum class MoreItem { Select, Unread, Read, Archive, Unarchive, Mute, Unmute, Info, FavoriteAdd, FavoriteRemove, Clear, Block, Unblock, Delete }
