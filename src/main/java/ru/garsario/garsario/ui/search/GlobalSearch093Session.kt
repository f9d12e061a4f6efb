/*
 * Runs a debounced, paged global search and publishes its progress as a StateFlow. Input,
 * category, searchNow and clear all go through restart. Restart bumps a generation counter,
 * cancels the running job and launches a fetch bound to the current owner; typed input first waits
 * typingPauseMs. loadMore appends later pages from the stored cursor. Each result is applied only
 * while its generation and owner are still current, so late responses are dropped.
 */
package ru.garsario.garsario.ui.search

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.ChatSummary

class GlobalSearch093Session(
    private val scope: CoroutineScope,
    private val owner: () -> String?,
    private val fetch: suspend (String?, GlobalSearch093Category?, String?, String) -> GlobalSearch093Page,
    private val typingPauseMs: Long = 350L,
) {
    private val mutable = MutableStateFlow(GlobalSearch093State())
    val state: StateFlow<GlobalSearch093State> = mutable.asStateFlow()
    /**
     * Token that each launched request captures; any increment makes earlier requests stale.
     */
    private var generation = 0L
    private var job: Job? = null
    private var queryOwner: String? = null
    /**
     * Cursors already sent for the current query, used to detect a server that hands back a page
     * it already served.
     */
    private val consumedCursors = linkedSetOf<String>()

    /**
     * Only typing is debounced, and input is capped at 200 characters; the other entry points
     * search immediately.
     */
    fun input(value: String) = restart(value.take(200), mutable.value.category, false)
    fun category(value: GlobalSearch093Category?) = restart(mutable.value.input, value, true)
    fun searchNow() = restart(mutable.value.input, mutable.value.category, true)
    fun clear() = restart("", null, true)
    /**
     * Unlike restart, this also drops supportedCategories and the input, returning to a blank
     * state.
     */
    fun ownerChanged() {
        generation++
        job?.cancel()
        queryOwner = null
        consumedCursors.clear()
        mutable.value = GlobalSearch093State()
    }
    // owner захватывается один раз на каждый restart.
    private fun restart(input: String, category: GlobalSearch093Category?, immediate: Boolean) {
        generation++
        job?.cancel()
        consumedCursors.clear()
        val trimmed = input.trim()
        val currentOwner = owner()
        queryOwner = currentOwner
        // Example: "a " trims to length 1, so with no category nothing is fetched and loading
        // stays false; "ab" or any category starts a search.
        val canSearch = currentOwner != null && (category != null || trimmed.length >= 2)
        mutable.value = GlobalSearch093State(input = input, category = category, loading = canSearch, supportedCategories = mutable.value.supportedCategories)
        if (!canSearch) return
        val current = generation
        job = scope.launch {
            if (!immediate) delay(typingPauseMs)
            // A blank query is sent as null, which happens when only a category is chosen.
            request(current, currentOwner, trimmed.takeIf { it.isNotBlank() }, category, null)
        }
    }

    fun loadMore() {
        val snapshot = mutable.value
        val cursor = snapshot.nextCursor
        // Loading is refused while any request is in flight or after a first-page error; a
        // moreError does not block a retry.
        if (cursor == null || snapshot.loading || snapshot.loadingMore || snapshot.error != null) return
        val currentOwner = owner() ?: return
        // If the owner differs from the one the query was made for, the session is reset rather
        // than mixing results.
        if (currentOwner != queryOwner) { ownerChanged(); return }
        val current = generation
        mutable.value = snapshot.copy(loadingMore = true, moreError = null)
        // Generation is not bumped, so a later restart still invalidates this page request.
        job = scope.launch {
            val query = snapshot.input.trim()
            request(current, currentOwner, query.takeIf { it.isNotBlank() }, snapshot.category, cursor)
        }
    }

    /**
     * The owner is re-read here so a switch during the fetch is caught.
     */
    private fun current(token: Long, requestOwner: String?) = token == generation && requestOwner != null && owner() == requestOwner

    private suspend fun request(
        token: Long,
        requestOwner: String?,
        query: String?,
        category: GlobalSearch093Category?,
        cursor: String?,
    ) {
        if (requestOwner == null || !current(token, requestOwner)) return
        try {
            val page = fetch(query, category, cursor, requestOwner)
            if (!current(token, requestOwner)) return
            val snapshot = mutable.value
            if (category != null && page.supportedCategories?.contains(category) == false) {
                mutable.value = snapshot.copy(loading = false, loadingMore = false, searched = true, error = "Эта категория поиска пока недоступна", supportedCategories = page.supportedCategories)
                return
            }
            // Example: the request sent with cursor "A" returns nextCursor "A", so paging stops
            // and moreError is set.
            cursor?.let(consumedCursors::add)
            val repeatedCursor = page.nextCursor in consumedCursors
            // The first page replaces results and later pages append; distinctBy keeps the
            // earliest copy of each hit or chat.
            val messages = if (cursor == null) page.messages else snapshot.messages + page.messages
            val chats = if (cursor == null) page.chats else snapshot.chats + page.chats
            mutable.value = snapshot.copy(
                messages = messages.distinctBy(GlobalSearch093Hit::key),
                chats = chats.distinctBy(ChatSummary::id),
                nextCursor = page.nextCursor.takeUnless { repeatedCursor },
                loading = false,
                loadingMore = false,
                searched = true,
                error = null,
                moreError = if (repeatedCursor) "Сервер повторил страницу поиска" else null,
                supportedCategories = page.supportedCategories,
            )
        } catch (exception: CancellationException) {
            // Rethrown so cancellation of the job is not reported as a search failure.
            throw exception
        } catch (_: Exception) {
            if (!current(token, requestOwner)) return
            val snapshot = mutable.value
            if (cursor == null) {
                mutable.value = snapshot.copy(loading = false, loadingMore = false, error = "Не удалось выполнить поиск. Повторите попытку")
            } else {
                mutable.value = snapshot.copy(loadingMore = false, moreError = "Не удалось загрузить следующую страницу")
            }
        }
    }
}
