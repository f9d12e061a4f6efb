package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.statuses.data.StatusFeedOps
import ru.garsario.garsario.feature.statuses.data.StatusFeedState
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StatusesRepository

/** ViewModel страницы Статусов. */
class StatusesViewModel(
    private val repo: StatusesRepository,
    private var owner: String,
) : ViewModel() {

    private val _ui = MutableStateFlow(StatusesUiState())
    private val _feed = MutableStateFlow(StatusFeedState())
    private val _viewerItems = MutableStateFlow<List<StatusItem>>(emptyList())
    private val _viewerLoading = MutableStateFlow(false)

    private var epoch = 0L
    private var viewerGeneration = 0L

    fun togglePublicGrid() = _ui.update { it.copy(
        publicGrid = !it.publicGrid,
    ) }
    /** Auto-advance в плеере: открыть следующий автор; на дне догружает lazy-страницу. Возвращает true, если переход/тост обработан, false — следующий автор ещё грузится. */
    fun openNextAuthor(): Boolean {
        val groups = statusAuthors(_feed.value.items)
        val currentKey = _viewerItems.value.firstOrNull()?.author?.id
        val currentIndex = groups.indexOfFirst { it.latest.author.id == currentKey }
        if (currentIndex < 0) { closeViewer(); return true }
        if (currentIndex + 1 < groups.size) { openAuthor(groups[currentIndex + 1]); return true }
        if (_feed.value.reachedEnd) { closeViewer(); return true }
        // Конец подгруженной коллекции, но списком ещё не дошли: подгружаем следующую страницу
        // фида и сразу показываем тот же следующий автор (без выкидывания в список).
        if (_viewerLoading.value) return false
        val generation = epoch
        val requestId = ++viewerGeneration
        val feedKind = _ui.value.publicFeed
        val ownerArg = runCatching { repo.storyOwner114(owner) }.getOrNull()
        _viewerLoading.value = true
        viewModelScope.launch {
            try {
                // Если после догрузки следующий автор ещё не появился, листаем дальше page-by-page — не зависаем.
                repeat(10) {
                    val cursor = _feed.value.nextCursor114
                    if (cursor == null) { closeViewer(); return@launch }
                    val page = repo.storiesFeed114(
                        publicOnly = feedKind,
                        cursor = cursor,
                        owner114 = requireNotNull(ownerArg))
                    // The feed, the request or the feed kind may have changed while the page
                    // loaded; a stale page is dropped rather than appended to another feed.
                    if (generation != epoch || requestId != viewerGeneration || feedKind != _ui.value.publicFeed) return@launch
                    _feed.update {
                        // An empty page yields a null cursor, which marks the end of the feed.
                        val nextCursor114 = page.lastOrNull()?.paginationCursor114
                        it.copy(
                            items = StatusFeedOps.appendPage(it.items, page),
                            reachedEnd = nextCursor114 == null,
                            nextCursor114 = nextCursor114)
                    }
                    dropReported()
                    // Searches by the key of the author shown before loading, because appending
                    // and dropping reported items can shift group indexes.
                    val nextAfter = statusAuthors(_feed.value.items)
                        .dropWhile { it.key != groups[currentIndex].key }
                        .drop(1)
                        .firstOrNull()
                    if (nextAfter != null) { openAuthor(nextAfter); return@launch }
                    if (page.isEmpty()) { closeViewer(); return@launch }
                    // не смонтировались — подгружаем ещё страницу
                }
                toast("Загрузите следующие истории в списке")
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops normally instead of showing an
                // error toast.
                throw e
            } catch (e: Exception) {
                // A failed owner lookup makes requireNotNull throw here, which also ends in this
                // toast.
                if (generation == epoch && requestId == viewerGeneration) toast("Не удалось загрузить следующего автора")
            } finally {
                // Only the newest request clears the flag, so an older request that finishes late
                // cannot unlock a newer one.
                if (generation == epoch && requestId == viewerGeneration) _viewerLoading.value = false
            }
        }
        return true
    }
    /** Тап по ленте: найти автора ленты на [index] и открыть плеер со всей его цепочкой (не с начала ленты). */
    fun openFeedAt(index: Int) {
        val items = _feed.value.items
        // An empty list or a missing item gives null, and nothing opens.
        val target = items.getOrNull(StatusFeedOps.clampPage(index, items.size)) ?: return
        val group = statusAuthors(items).firstOrNull { group -> group.items.any { it.id == target.id } } ?: return
        openAuthor(group)
    }
}
