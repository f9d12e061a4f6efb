package ru.garsario.garsario.feature.statuses.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.statuses.data.StatusFeedOps
import ru.garsario.garsario.feature.statuses.data.StatusFeedState
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.feature.statuses.data.StoryContactsPublisher114

class StatusesViewModel(
    private val repo: StatusesRepository,
    private val storyContacts: StoryContactsPublisher114? = null
) : ViewModel() {

    /** Поколение запросов: ответы устаревших загрузок отбрасываются. */
    private var epoch = 0L
    private var loadingMore = false
    private var owner: String = ""
    private val _feed = MutableStateFlow(StatusFeedState())
    private val _ui = MutableStateFlow(StatusesUiState())

    private fun load(initial: Boolean) {
        // Capture the generation and feed mode before launching; a result is applied only if both
        // still match when it arrives.
        val generation = epoch
        val feed = _ui.value.publicFeed
        // Resolved synchronously: a failure becomes null, and checkNotNull later turns that into
        // an ordinary load error inside the try.
        val selfOwnerFingerprint = runCatching { repo.storyOwner114(owner) }.getOrNull()
        viewModelScope.launch {
            val payloadEmpty = _feed.value.items.isEmpty()
            // With no items shown, a failure replaces the feed with an error; otherwise the items
            // stay and only loadingMore is cleared.
            val hardLoad = payloadEmpty
            if (generation != epoch) return@launch
            _feed.update {
                if (hardLoad) it.copy(loading = true, error = null) else it.copy(loadingMore = true)
            }
            try {
                val selfOwner = checkNotNull(selfOwnerFingerprint)
                repo.requireStories114(selfOwner)
                try {
                    storyContacts?.sync(selfOwner)
                } catch (t: CancellationException) {
                    throw t
                } catch (_: Exception) {
                    // Сбой синхронизации контактов не мешает загрузке ленты.
                }
                val items = repo.storiesFeed114(feed, owner = selfOwner)
                if (generation == epoch && feed == _ui.value.publicFeed) {
                    val tail = items.lastOrNull()
                    // The last item's cursor drives paging: an empty list or a null cursor gives
                    // reachedEnd = true and nextCursor114 = null.
                    _feed.value = StatusFeedState(
                        items = items,
                        loading = false,
                        reachedEnd = tail?.paginationCursor114 == null,
                        nextCursor114 = tail?.paginationCursor114
                    )
                    dropReported()
                    if (_ui.value.grid) {
                        _ui.update {
                            // The list may have shrunk, so the grid page is clamped to the new
                            // item count.
                            it.copy(page = StatusFeedOps.clampPage(it.page, items.size))
                        }
                    }
                }
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                if (generation == epoch && feed == _ui.value.publicFeed) {
                    val message =
                        "Не удалось загрузить: ${failText(t)}"
                    if (hardLoad) _feed.update { it.copy(loading = false, error = message, loadingMore = false) }
                    else {
                        _feed.update { it.copy(loadingMore = false) }
                        // The toast is shown only for refreshes, not for the initial load.
                        if (!initial) toast(message)
                    }
                    if (initial) Log.i("XionStatuses", "лента статусов не загрузилась: ${t::class.java.simpleName}")
                }
            }
        }
    }

    fun loadMore() {
        val state = _feed.value
        if (loadingMore || state.reachedEnd || state.nextCursor114 == null) return
        // Set before launch, so a second call made before the coroutine starts is ignored.
        loadingMore = true
        val generation = epoch
        val feed = _ui.value.publicFeed
        val selfOwnerFingerprint = runCatching { repo.storyOwner114(owner) }.getOrNull()
        viewModelScope.launch {
            try {
                val cursor = state.nextCursor114 ?: return@launch
                val selfOwner = checkNotNull(selfOwnerFingerprint)
                val items = repo.storiesFeed114(feed, cursor, selfOwner)
                if (generation == epoch && feed == _ui.value.publicFeed) {
                    // An empty page ends paging and leaves the items and the cursor unchanged.
                    if (items.isEmpty()) {
                        _feed.update { it.copy(reachedEnd = true) }
                    } else {
                        _feed.update {
                            it.copy(
                                items = StatusFeedOps.appendPage(it.items, items),
                                reachedEnd = items.lastOrNull()?.paginationCursor114 == null,
                                nextCursor114 = items.lastOrNull()?.paginationCursor114
                            )
                        }
                    }
                }
            } catch (t: CancellationException) {
                throw t
            } catch (_: Exception) {
                // Страничная догрузка тихая.
            } finally {
                // Cleared only for the same generation; togglePublicFeed resets the flag itself.
                if (generation == epoch) loadingMore = false
            }
        }
    }

    /** Пейджер встал на [page]: запомнить его. */
    fun onPageSettled(page: Int) {
        _ui.update { it.copy(page = page) }
    }

    /** Предзагрузка: подходим к концу общей ленты статусов. */
    fun onGridNearEnd() {
        loadMore()
    }

    /** Сетка ⇄ пейджер. */
    fun toggleGrid() {
        if (_ui.value.grid) openFeedAt(_ui.value.page) else closeViewer()
    }

    /** Переключает публичную ленту и мою, затем грузит выбранную заново. */
    fun togglePublicFeed() {
        closeViewer()
        _ui.update {
            it.copy(
                publicFeed = !it.publicFeed,
                page = 0,
                viewerError = null
            )
        }
        // Emptying the feed makes the next load a hard load with a full loading state.
        _feed.value = StatusFeedState()
        loadingMore = false
        load(initial = true)
    }
}
