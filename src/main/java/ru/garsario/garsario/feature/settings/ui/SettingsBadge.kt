package ru.garsario.garsario.feature.settings.ui

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import ru.garsario.garsario.core.update.UpdateService
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.safety.data.SafetyRepository

/**
 * Source unique des badges des réglages : répartition [parts] et valeur totale [count]
 * (= `parts.total`). Les deux sont partagés `stateIn(Eagerly, …)` dans [scope].
 * « rapports » n'est compté QUE pour un admin.
 */
@Singleton
class SettingsBadge @Inject constructor(
    chats: ChatListRepository,
    auth: AuthRepository,
    updates: UpdateService,
    safety: SafetyRepository,
    scope: CoroutineScope,
) {
    /**
     * Combine emits only after all four sources have emitted, so until then this holds
     * SettingsBadgeParts(). Eagerly keeps it collecting in scope with no subscriber. For a
     * non-admin, reports is forced to 0 after settingsBadgeParts, whatever safety reports.
     */
    val parts: StateFlow<SettingsBadgeParts> =
        combine(
            chats.current,
            auth.state.map { it.user?.isAdmin == true }.distinctUntilChanged(),
            updates.state.map { it.available }.distinctUntilChanged(),
            safety.openReports,
        ) { items, isAdmin, hasUpdate, reports ->
            // Tant qu'admin : compte tel quel ; sinon 0.
            settingsBadgeParts(items, isAdmin, updateReady = hasUpdate).copy(
                reports = if (isAdmin) reports else 0,
            )
        }
            .stateIn(scope, SharingStarted.Eagerly, SettingsBadgeParts())

    /**
     * Separately eager so count.value stays current; StateFlow emits only when total actually
     * changes.
     */
    val count: StateFlow<Int> = parts.map { it.total }
        .stateIn(scope, SharingStarted.Eagerly, 0)
}
