package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.ui.unit.IntRect
import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Bundle of chat-list callbacks; every callback defaults to a no-op.
 */
class ChatsListActions(
    val onOpenChat: (ChatSummary) -> Unit = {},
    val onAvatar: (ChatSummary) -> Unit = {},
    val onOpenFamily: (FamilyTab) -> Unit = {},
    val onToggleSelect: (ChatSummary) -> Unit = {},
    val onContextMenu: (ChatSummary) -> Unit = {},
    val onCallsLog: () -> Unit = {},
    val onSearchMessages: () -> Unit = {},
    val onQuery: (String) -> Unit = {},
    val onFilter: (ChatFilter) -> Unit = {},
    val onNewChat: () -> Unit = {},
    val onRefresh: () -> Unit = {},
    val onRetry: () -> Unit = {},
    val onClearSelection: () -> Unit = {},
    val onPinSelected: () -> Unit = {},
    val onMuteSelected: () -> Unit = {},
    val onFavoriteSelected: () -> Unit = {},
    val onReadSelected: () -> Unit = {},
    val onSwipe: (SwipeKind, ChatSummary) -> Unit = { _, _ -> },
    val onChannelAction: (ChannelAction, ChatSummary) -> Unit = { _, _ -> },
    val onOpenArchive: () -> Unit = {},
    val onVisible: (Set<String>) -> Unit = {},
    val onOpenChannels: () -> Unit = {},
    val onUser: (String) -> Unit = {},
    val onContextBounds: (String, IntRect) -> Unit = { _, _ -> },
    val onNewChatBounds: (IntRect) -> Unit = {},
)
