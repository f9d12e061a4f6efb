package ru.garsario.garsario.feature.events.common

import javax.inject.Inject

import kotlinx.coroutines.flow.first

import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.feature.chats.data.ChatListRepository

/**
 * Resolves a one-tap "Предложения" CTA to its cluster chat route, refreshing the
 * cached list on a miss.
 */
class SectionProposals @Inject constructor(private val chats: ChatListRepository) {

    /** The chat route for [systemKey], or `null` when it can't be resolved even after a refresh. */
    suspend fun route(systemKey: String?, title: String?): ChatRoute? {
        // Tries the cached list first, so a hit needs no network call.
        val summary = chats.current.value.firstOrNull { it.systemKey == systemKey }
            ?: run {
                chats.refresh()
                // Reads only the first list emitted after the refresh.
                chats.chats.first().firstOrNull { it.systemKey == systemKey }
            } ?: return null
        return ChatRoute(chatId = summary.id, title = title.orEmpty(), systemKey = systemKey)
    }

    companion object {
        const val NOT_FOUND =
            "Не удалось открыть предложения. Проверьте интернет и попробуйте ещё раз."
    }
}
