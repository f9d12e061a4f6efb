/*
 * Counts the unread Chats-tab chats of the signed-in user. Once started, it mirrors that count
 * onto the app icon and refreshes reads whenever an authenticated user id appears. Both collectors
 * run in the injected scope.
 */
package ru.garsario.garsario.feature.shell

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.badge.AppBadge
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.ui.list.isChatsTabChat
import ru.garsario.garsario.feature.reads.data.ReadsRepository

/**
 * Бейджи главного экрана: число непрочитанных чатов вкладки «Чаты» (не системных, не в архиве);
 * после [start] то же число уходит на иконку приложения, а счётчики разделов обновляются при входе.
 */
@Singleton
class ShellBadges @Inject constructor(
    chats: ChatListRepository,
    private val reads: ReadsRepository,
    private val auth: AuthRepository,
    private val appBadge: AppBadge,
    private val scope: CoroutineScope,
) {
    /**
     * The count is 0 outside Authenticated. Example: three unread Chats-tab chats, one of them
     * archived, give 2.
     */
    val chatsTab: StateFlow<Int> = combine(chats.current, auth.state) { list, state ->
        if (state.status != AuthStatus.Authenticated) 0
        else list.count { isChatsTabChat(it) && !it.archived && it.hasUnread }
    }.stateIn(scope, SharingStarted.Eagerly, 0)

    private var started = false

    /**
     * Repeated calls return at once, so the two collectors are launched a single time.
     */
    fun start() {
        if (started) return
        started = true
        scope.launch { chatsTab.collect { appBadge.set(it) } }
        scope.launch {
            // Sign-out maps to null, which filterNotNull drops. Signing back in, even as the same
            // user, differs from that null and triggers another refresh. runCatching keeps the
            // collector alive after a failed refresh.
            auth.state.map { if (it.status == AuthStatus.Authenticated) it.user?.id else null }
                .distinctUntilChanged()
                .filterNotNull()
                .collect { runCatching { reads.refresh() } }
        }
    }
}
