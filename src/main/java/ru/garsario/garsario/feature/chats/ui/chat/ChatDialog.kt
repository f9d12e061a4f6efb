package ru.garsario.garsario.feature.chats.ui.chat

/** Dialogs the chat screen shows over the conversation. */
internal sealed interface ChatDialog {
    /** The author's card. */
    data class Card(val senderId: String, val senderName: String, val senderAvatar: String?) : ChatDialog

    /** Call back from a call record. */
    data class CallBack(val video: Boolean) : ChatDialog

    /** Confirm deleting the selected messages. */
    data class DeleteSelected(val plan: DeletePlan) : ChatDialog
}
