/*
 * Builds a StatusAvatarController093 tied to the view model's scope and feeds it lambdas that read
 * the current account, load its statuses, filter them and look up seen marks. An init coroutine
 * follows the auth state and forwards each change of user id to the controller.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.statuses.data.StatusAvatarController093
import ru.garsario.garsario.feature.statuses.data.StatusesRepository

@HiltViewModel
class StatusAvatarActionViewModel093 @Inject constructor(
    auth: AuthRepository,
    statuses: StatusesRepository,
    local: LocalSettings,
    settings: AppSettingsRepository,
    reported: ReportedContent,
) : ViewModel() {
    /**
     * The lambdas read repository state when called, not when the controller is built. For
     * example, a 24-hour TTL gives 86,400 seconds, so a status created 25 hours ago is dropped. A
     * TTL of zero or less, or a missing createdAt, keeps the status. Seen marks stored for a
     * different owner count as none.
     */
    internal val controller = StatusAvatarController093(
        scope = viewModelScope,
        account = { auth.state.value.user?.id },
        fetch = { statuses.storyOwner114(auth.state.value.user?.id).let { owner -> statuses.storiesByAuthor114(it, owner) } },
        // Drops reported statuses and, when a TTL is set, statuses older than it
        visible = { loaded ->
            val ttlSeconds = settings.state.value.statusTtlHours.toLong() * 3_600L
            val now = Instant.now()
            loaded.filter { item ->
                !reported.isHidden(ReportTargetType.Status, item.id) &&
                    (ttlSeconds <= 0L || item.createdAt == null || item.createdAt.plusSeconds(ttlSeconds).isAfter(now))
            }
        },
        seen = {
            local.statusesSeenState.value.let { (owner, seen) -> if (owner == it) seen else emptySet() }
        },
    )

    init {
        viewModelScope.launch {
            // distinctUntilChanged calls accountChanged once at start and then only on a real id
            // change, including to null.
            auth.state.map { it.user?.id }.distinctUntilChanged().collect { controller.accountChanged(it) }
        }
    }
}
