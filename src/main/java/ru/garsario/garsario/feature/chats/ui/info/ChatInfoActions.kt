/*
 * Gathers the event callbacks of the chat info UI into one immutable value, so a caller passes a
 * single object, sets only the handlers it needs, and can derive variants with copy().
 */
package ru.garsario.garsario.feature.chats.ui.info

import androidx.compose.ui.unit.IntRect
import ru.garsario.garsario.feature.chats.data.ChatMember
import ru.garsario.garsario.feature.chats.data.CommonGroup

/**
 * Every handler except onReport and onSelectCall defaults to an empty lambda, so calling it unset
 * does nothing. Those two are nullable and default to null, so reading code can tell a missing
 * handler from one that does nothing.
 */
data class ChatInfoActions(
    val onBack: () -> Unit = {},
    val onCall: (video: Boolean) -> Unit = {},
    val onSearch: () -> Unit = {},
    val onAddMembers: () -> Unit = {},
    val onMedia: () -> Unit = {},
    val onStarred: () -> Unit = {},
    val onMuted: (Boolean) -> Unit = {},
    val onPinned: (Boolean) -> Unit = {},
    val onFavorite: (Boolean) -> Unit = {},
    val onAvatar: () -> Unit = {},
    val onChangeAvatar: () -> Unit = {},
    val onPhone: (String) -> Unit = {},
    val onMember: (ChatMember) -> Unit = {},
    val onCommonGroup: (CommonGroup) -> Unit = {},
    val onCreateGroupWith: () -> Unit = {},
    val onShareContact: () -> Unit = {},
    val onExport: () -> Unit = {},
    val onFamilySettings: () -> Unit = {},
    val onTree: () -> Unit = {},
    val onSubgroups: () -> Unit = {},
    val onBlock: (Boolean) -> Unit = {},
    val onReport: (() -> Unit)? = null,
    val onLeaveGroup: () -> Unit = {},
    val onMemberBounds: (IntRect) -> Unit = {},
    val onSelectCall: ((video: Boolean) -> Unit)? = null,
)
