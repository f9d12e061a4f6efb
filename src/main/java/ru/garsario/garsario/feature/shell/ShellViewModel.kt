package ru.garsario.garsario.feature.shell

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.feature.chats.ui.list.MissedCalls
import ru.garsario.garsario.feature.settings.ui.SettingsBadge

/**
 * ViewModel of the home shell: exposes the active tab, the tab badges and
 * the live-call state, and forwards tab selection and hang-up.
 */
@HiltViewModel
class ShellViewModel @Inject constructor(
    private val tabs: HomeTabs,
    badges: ShellBadges,
    settingsBadgeSource: SettingsBadge,
    private val calls: CallApi,
    missed: MissedCalls,
) : ViewModel() {

    /** The currently active tab; the bottom nav highlights it. */
    val current: StateFlow<HomeTab> = tabs.current

    /** Chats-tab badge count. */
    val chatsBadge: StateFlow<Int> = badges.chatsTab

    /** Settings-tab badge count. */
    val settingsBadge: StateFlow<Int> = settingsBadgeSource.count

    /** Missed-calls count for the tab dot. */
    val missedCalls: StateFlow<Int> = missed.count

    /** TRUE while a call is active. */
    val callActive: StateFlow<Boolean> = calls.summary
        .map { it.active }
        .stateIn(viewModelScope, SharingStarted.Eagerly, calls.summary.value.active)

    /**
     * Tab state lives in HomeTabs: this only forwards the choice, and `current` is tabs.current
     * itself rather than a copy, so this view model holds no tab state of its own.
     */
    fun select(tab: HomeTab) = tabs.select(tab)

    /** Hang up the live call. */
    fun hangUp() = calls.hangUp()
}
