package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * With an empty body, each call has no side effects and returns Unit.
 */
private class TextEchoInvalidations {
    // Only combines the inputs as an invalidation signal; the values themselves are ignored.
    suspend operator fun invoke(user: UserModel?, summaries: List<ChatSummary>, values: Set<String>) {
    }
}
