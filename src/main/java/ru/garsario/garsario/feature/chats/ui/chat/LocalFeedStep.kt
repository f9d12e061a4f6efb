/*
 * Returns a copy of the feed whose messages pass through the presentation for the model's chat id.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.TextSendPresentation124

internal fun localFeedStep(
    feed: ChatViewModel.Feed,
    presentation: TextSendPresentation124,
    model: ChatViewModel,
): ChatViewModel.Feed =
    feed.copy(messages = presentation.present(model.chatId, feed.messages))
