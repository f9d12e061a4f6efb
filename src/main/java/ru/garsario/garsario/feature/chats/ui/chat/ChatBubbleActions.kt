/*
 * Turns bubble gestures into screen state: sheets and dialogs are set in the MutableState holders
 * the screen shares, while selection, reactions, replies and day toggles go straight to
 * ChatViewModel.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntRect

import ru.garsario.garsario.feature.chats.data.ChatMessage

internal class ChatBubbleActions(
    private val messageMenuAnchor: MutableState<IntRect?>,
    private val vm: ChatViewModel,
    private val sheet: MutableState<ChatSheet?>,
    private val dialog: MutableState<ChatDialog?>,
) : BubbleActions {
    override fun onLongPress(m: ChatMessage, anchor: IntRect?) {
        // Stored before delegating, so the sheet that the plain overload opens can be placed at
        // the bubble.
        messageMenuAnchor.value = anchor
        onLongPress(m)
    }

    override fun onTap(m: ChatMessage, anchor: IntRect?) {
        messageMenuAnchor.value = anchor
        onTap(m)
    }

    override fun onLongPress(m: ChatMessage) {
        val value = vm.state.value
        // Moderation wins over Pending: an admin who long-presses a local message in a moderated
        // chat gets Moderation, and Actions appears only when neither case applies.
        sheet.value = if (value.info.isModerated && value.isAdmin) ChatSheet.Moderation(m) else if (m.isLocal) ChatSheet.Pending(m) else ChatSheet.Actions(m)
    }

    override fun onTap(m: ChatMessage) {
        if (m.isLocal) sheet.value = ChatSheet.Pending(m)
    }

    override fun onToggleSelect(m: ChatMessage) = vm.toggleSelect(m)
    override fun onQuoteTap(m: ChatMessage) = vm.jumpToReply(m)

    override fun onAuthor(m: ChatMessage) {
        // No card opens for a message with an empty sender id.
        if (m.senderId.isNotEmpty()) dialog.value = ChatDialog.Card(m.senderId, m.senderName, m.senderAvatar)
    }

    override fun onReact(m: ChatMessage, emoji: String) = vm.react(m, emoji)

    override fun onCallRecord(m: ChatMessage, video: Boolean) {
        dialog.value = ChatDialog.CallBack(video)
    }

    override fun onToggleDay(dayKey: Int) = vm.toggleDay(dayKey)
    override fun onSelectDay(dayKey: Int) = vm.selectWholeDay(dayKey)
    override fun onForward(m: ChatMessage) {
        sheet.value = ChatSheet.Forward(m)
    }
    override fun onSwipeReply(m: ChatMessage) = vm.startReply(m)
}
