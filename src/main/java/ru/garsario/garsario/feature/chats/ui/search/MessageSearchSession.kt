/*
 * Runs debounced, paged message search against ChatsApi, optionally limited to one chat, and
 * publishes all progress through one state flow. Typing goes to onInput, which cancels pending
 * work and then either resets the results for queries under two characters or schedules runSearch
 * after a pause. searchNow skips that pause. loadMore appends the next page using the nextBefore
 * cursor, and every new search cancels both jobs first so older responses cannot overwrite newer
 * state.
 */
package ru.garsario.garsario.feature.chats.ui.search

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.ChatsApi

class MessageSearchSession(
    private val api: ChatsApi,
    private val chatId: String?,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(MessageSearchUiState())
    val state: StateFlow<MessageSearchUiState> = _state.asStateFlow()

    private var searchJob: Job? = null
    private var moreJob: Job? = null

    /**
     * The raw value is stored so the field echoes it exactly; only the trimmed text decides
     * whether to search, e.g. " a " trims to "a", length 1, and clears the results.
     */
    fun onInput(value: String) {
        _state.update { it.copy(input = value) }
        // Cancelling before the length check means even a too-short edit stops an in-flight search
        // or page load from writing stale results.
        cancelAll()
        val trimmed = value.trim()
        if (trimmed.length < 2) {
            _state.update {
                it.copy(
                    query = trimmed,
                    items = emptyList(),
                    nextBefore = null,
                    loading = false,
                    loadingMore = false,
                    searched = false,
                    error = null,
                )
            }
            return
        }
        // Loading is set right away so the screen shows searching during the debounce wait, not
        // just during the request.
        _state.update { it.copy(loading = true, error = null) }
        searchJob = scope.launch {
            // debounce typing before hitting the API
            delay(500)
            runSearch(trimmed)
        }
    }

    fun searchNow() {
        val q = _state.value.input.trim()
        if (q.length < 2) return
        cancelAll()
        _state.update { it.copy(loading = true, error = null) }
        searchJob = scope.launch { runSearch(q) }
    }

    private suspend fun runSearch(q: String) {
        try {
            val page = fetch(q, before = null)
            _state.update {
                it.copy(
                    query = q,
                    items = page.items,
                    nextBefore = page.nextBefore,
                    loading = false,
                    loadingMore = false,
                    searched = true,
                    error = null,
                )
            }
        } catch (e: CancellationException) {
            // Rethrowing keeps cancellation by a newer search from being reported as a search
            // error.
            throw e
        } catch (cause: Exception) {
            _state.update {
                it.copy(
                    loading = false,
                    loadingMore = false,
                    error = searchErrorText(cause),
                )
            }
        }
    }

    fun loadMore() {
        val current = _state.value
        val cursor = current.nextBefore
        // Without a cursor there are no more pages; a running search or page load, or a shown
        // error, also blocks paging, so repeated scroll triggers start no overlapping loads.
        if (cursor == null || current.loadingMore || current.loading || current.error != null) {
            return
        }
        _state.update { it.copy(loadingMore = true) }
        moreJob = scope.launch {
            try {
                // The query comes from the state captured at call time, which matches the loaded
                // items rather than any newer input.
                val page = fetch(current.query, before = cursor)
                _state.update {
                    it.copy(
                        items = it.items + page.items,
                        nextBefore = page.nextBefore,
                        loadingMore = false,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed page load only clears the flag and keeps the cursor, so a later
                // loadMore asks for the same page again.
                _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    private suspend fun fetch(q: String, before: String?): SearchPage {
        val dto = api.search(q, chatId, before)
        return SearchPage.fromJson(dto)
    }

    private fun cancelAll() {
        searchJob?.cancel()
        moreJob?.cancel()
        searchJob = null
        moreJob = null
    }
}
