package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.chats.data.ChatMessage

// Everything the chat screen shows comes out of this one object. Each update REPLACES the object,
// it never mutates it.
data class ChatUiState(
    val info: ChatInfo,
    /** the signed-in account. null until it's known. */
    val me: UserModel? = null,
    /** the messages are still loading. */
    val loading: Boolean = true,
    /** the newest messages are still loading. */
    val loadingLatest: Boolean = true,
    /** the newest page failed to load. */
    val loadFailed: Boolean = false,
    /** the rows to draw. */
    val rows: List<ChatRow> = emptyList(),
    /** at least one message is loaded. Not keyed on [rows]. */
    val hasMessages: Boolean = false,
    val selectedCount: Int = 0,
    /** every selected message may be deleted. */
    val canDeleteSelected: Boolean = false,
    /** what the status line shows for typing. null when nobody's typing. */
    val typing: String? = null,
    /** who's typing. */
    val typers: List<Typer> = emptyList(),
    /** presence status line. null when there's nothing to show. */
    val presence: String? = null,
    /** pinned messages. Can be empty. */
    val pins: List<PinnedMessage> = emptyList(),
    /** index of the pin the strip is showing. */
    val pinIndex: Int = 0,
    /** a live call in this chat. */
    val callBanner: Boolean = false,
    /** that call is a video call. Picks the icon on the banner. */
    val callBannerVideo: Boolean = false,
    /** the message being replied to. */
    val replyTo: ChatMessage? = null,
    /** the message being edited. */
    val editing: ChatMessage? = null,
    val seeking: Boolean = false,
    /** the message currently highlighted. */
    val highlightId: String? = null,
    /** whether the highlight is shown. */
    val highlightOn: Boolean = false,
    /** this chat is in the chat list. */
    val inChatList: Boolean = false,
    /** the chat is pinned. */
    val pinned: Boolean = false,
    /** the chat is muted. */
    val muted: Boolean = false,
    /** the peer is blocked. */
    val peerBlocked: Boolean = false,
    val hub: List<HubItem> = emptyList(),
    val heritageUrl: String? = null,
    /** the member count. */
    val membersCount: Int = 0,
) {
    /**
     * The full loader shows only while loading and before any message has arrived, so the defaults
     * show it at first. Once hasMessages turns true, a later load with loading set again does not
     * bring it back. This follows hasMessages, not rows, so the loader hides even if rows is still
     * empty.
     */
    val showLatestLoader: Boolean get() = loading && !hasMessages
    /**
     * Selection mode has no flag of its own and is read from the count. Setting selectedCount to 0
     * leaves the mode, and a negative count also reads as off.
     */
    val selectionMode: Boolean get() = selectedCount > 0
    /** the pin the strip is showing — follows [pins] and [pinIndex]; null when [pinIndex] is out
     *  of range. */
    val shownPin: PinnedMessage? get() = pins.getOrNull(pinIndex)

    /** the signed-in account is an admin. */
    val isAdmin: Boolean get() = me?.isAdmin == true

    /** this one's already among the pins. */
    fun isPinned(m: ChatMessage): Boolean = pins.any { it.id == m.id }

    /** allowed to pin this one. */
    fun canPin(m: ChatMessage): Boolean = ChatPins.canPin(m, info, isAdmin)
}
