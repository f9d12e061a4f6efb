package ru.garsario.garsario.feature.chats.ui.list

/** Pull-to-refresh step that reloads the missed-calls counter. */
class PullRefreshAction(private val viewModel: ChatsListViewModel) {
    /**
     * Suspends until the missed-calls refresh returns, so callers can await it.
     */
    suspend operator fun invoke() = viewModel.missed.refresh()
}
