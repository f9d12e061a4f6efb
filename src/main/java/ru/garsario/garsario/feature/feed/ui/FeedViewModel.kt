/*
 * Turns the repository's feed into screen state and passes user actions back to it. `state`
 * combines five sources: the repository's feed state, the signed-in user id, family membership, a
 * local pull-refresh flag and reported-content keys. Reported posts are dropped, and each
 * remaining post is wrapped with whether the user wrote it and whether `canDelete` allows removing
 * it. Failures from likes, deletes and pull refresh go out as text on `messages`. The combined
 * state is computed only while collected, and for five seconds after the last collector leaves.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.feed.data.FeedLogic
import ru.garsario.garsario.feature.feed.data.FeedRepository
import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.data.ReportedContent

@HiltViewModel
class FeedViewModel @Inject constructor(
    private val repo: FeedRepository,
    auth: AuthRepository,
    private val families: FamiliesRepository,
    private val activeFamily: ActiveFamily,
    reported: ReportedContent,
) : ViewModel() {

    data class UiState(
        val posts: List<PostItem> = emptyList(),
        val loaded: Boolean = false,
        val error: Throwable? = null,
        val refreshing: Boolean = false,
        val loadingMore: Boolean = false,
        val moreFailed: Boolean = false,
        val endReached: Boolean = false,
    )

    /**
     * Only `pullRefresh` sets this flag, so the refresh started by `onShown` never shows the pull
     * spinner.
     */
    private val refreshing = MutableStateFlow(false)

    /**
     * The buffered channel lets `send` return without waiting while nobody collects, until the
     * buffer fills. `receiveAsFlow` hands each message to a single collector, once.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    val state: StateFlow<UiState> =
        combine(
            repo.state,
            auth.state.map { it.user?.id }.distinctUntilChanged(),
            families.mine,
            refreshing,
            reported.keys,
        ) { s, userId, membership, isRefreshing, reportedKeys ->
            UiState(
                posts = s.posts
                    .filterNot { ReportKeys.key(ReportTargetType.Post, it.id) in reportedKeys }
                    .map { PostItem(it, it.author.id == userId, FeedLogic.canDelete(it, userId, membership)) },
                loaded = s.loaded,
                error = s.error,
                refreshing = isRefreshing,
                loadingMore = s.loadingMore,
                moreFailed = s.loadMoreFailed,
                endReached = s.endReached,
            )
        }.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            UiState(),
        )

    fun onShown() {
        viewModelScope.launch {
            repo.refresh()
        }
        // Состав семей подгружаем, только если он не свежий.
        if (!families.mineFresh) viewModelScope.launch { families.ensureMine() }
    }

    /** «Потяни, чтобы обновить» — не спиннер посреди первой загрузки. */
    fun pullRefresh() {
        // A second pull while one is still running is ignored rather than starting an overlapping
        // refresh.
        if (refreshing.value) return
        refreshing.value = true
        viewModelScope.launch {
            try {
                // Before the first successful load, no message is sent; the failure reaches the
                // screen only through `error` in the repository state.
                repo.refresh().onFailure { if (repo.state.value.loaded) _messages.send(feedErrorText(it)) }
            } finally {
                // Runs on failure and cancellation too, so the spinner cannot stay on.
                refreshing.value = false
            }
        }
    }

    fun loadMore() = repo.loadMore()

    fun toggleLike(postId: String) {
        viewModelScope.launch {
            repo.toggleLike(postId).onFailure { _messages.send(feedErrorText(it)) }
        }
    }

    fun delete(postId: String) {
        viewModelScope.launch {
            try { repo.deletePost(postId) } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the screen is not reported as a failed
                // delete.
                if (e is CancellationException) throw e
                _messages.send("Не удалось удалить: ${ApiErrors.message(e)}")
            }
        }
    }

    /** Сбрасывает активную семью перед открытием «Событий». */
    fun beforeOpenEvents() {
        activeFamily.set(null)
    }
}
