package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.feature.auth.data.AuthSession
import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.settings.data.AppSettings
import ru.garsario.garsario.feature.settings.data.SettingsRepository
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StatusesRepository

@HiltViewModel
class StatusesViewModel @Inject constructor(
    authSession: AuthSession,
    private val repo: StatusesRepository,
    private val localSettings: LocalSettings,
    settingsRepo: SettingsRepository,
    private val reported: ReportedContent,
) : ViewModel() {
    private val settings: StateFlow<AppSettings> = settingsRepo.settings

    private var owner = authSession.currentUserId.orEmpty()

    private val _viewerItems = MutableStateFlow<List<StatusItem>>(emptyList())

    private val _viewerLoading = MutableStateFlow(false)

    private val _ui = MutableStateFlow(StatusesUiState())

    private var epoch = 0L

    private var viewerGeneration = 0L

    @JvmOverloads
    internal fun openAuthor(group: StatusAuthorGroup, refresh: Boolean = true) {
        // Both counters are captured so the refresh below is applied only if no newer openAuthor
        // call and no epoch change happened in between; otherwise the result is dropped.
        val request = ++viewerGeneration
        val generation = epoch
        // A failure here becomes null, and the checkNotNull in the launch then throws inside the
        // try, so it ends in the toast rather than a crash.
        val storyOwner = runCatching { repo.storyOwner114(owner) }.getOrNull()
        val firstItem = group.firstUnread(seen())
        // The cached group is shown at once, before any refresh comes back.
        _viewerItems.value = group.items
        _ui.update {
            it.copy(
                viewerLoading = false,
                viewerPage = group.items.indexOf(firstItem),
                activeStoryId = firstItem.id,
            )
        }
        if (!refresh) {
            _viewerLoading.value = false
            return
        }
        val authorId = group.latest.author.id
        // A blank author id never starts a fetch, so loading stays false.
        _viewerLoading.value = authorId.isNotBlank()
        if (authorId.isNotBlank()) {
            viewModelScope.launch {
                try {
                    val stories = repo.storiesByAuthor114(authorId, checkNotNull(storyOwner))
                    if (request == viewerGeneration && generation == epoch) {
                        // Stories the user has reported are hidden.
                        val visibleStories = stories.filterNot { ReportKeys.key(ReportTargetType.Status, it.id) in reported.keys.value }
                        val freshGroup = statusAuthors(visibleStories).firstOrNull { it.latest.author.id == authorId }
                        val items = freshGroup?.items.orEmpty()
                        // If none of the author's stories remain visible, the viewer closes.
                        if (items.isEmpty()) {
                            closeViewer()
                        } else {
                            // Falls back to the first story when all are already seen.
                            val firstUnread = items.firstOrNull { it.id !in seen() } ?: items.first()
                            _viewerItems.value = items
                            _ui.update { it.copy(activeStoryId = firstUnread.id, viewerPage = items.indexOfFirst { item -> item.id == firstUnread.id }.coerceAtLeast(0)) }
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so cancellation is not handled as a failed load.
                    throw e
                } catch (e: Exception) {
                    if (request == viewerGeneration && generation == epoch) toast("Не удалось обновить статусы автора. Показываем загруженные")
                } finally {
                    // Only the latest request clears loading, so an older one finishing cannot
                    // hide a newer one's spinner.
                    if (request == viewerGeneration && generation == epoch) _viewerLoading.value = false
                }
            }
        }
    }

    fun onFocused() {
        _ui.update { it.copy(activeStoryId = null) }
    }

    fun toggleMute() {
        viewModelScope.launch {
            val nextValue = !muted.value
            localSettings.setStatusesMuted(nextValue)
        }
    }

    fun toggleLike(item: StatusItem) {
        val generation = epoch
        val storyOwner = runCatching { repo.storyOwner114(owner) }.getOrNull()
        viewModelScope.launch { toggleLikeRequest(item, this@StatusesViewModel, storyOwner, generation) }
    }

    fun markViewed(item: StatusItem) {
        val ownerId = getMe()?.id ?: return
        val generation = epoch
        val storyOwner = runCatching { repo.storyOwner114(owner) }.getOrNull()
        viewModelScope.launch {
            // The lambda re-checks that the epoch and signed-in user are unchanged.
            localSettings.markStatusSeen(ownerId, item.id) { generation == epoch && getMe()?.id == ownerId }
            if (!item.mine && generation == epoch && getMe()?.id == ownerId) {
                // Failed view reports are ignored; only cancellation propagates.
                if (item.audience != null) try { repo.storyView114(item.id, checkNotNull(storyOwner)) } catch (e: CancellationException) { throw e } catch (e: Exception) {} else try { repo.view(item.id) } catch (e: CancellationException) { throw e } catch (e: Exception) {}
            }
        }
    }

}
