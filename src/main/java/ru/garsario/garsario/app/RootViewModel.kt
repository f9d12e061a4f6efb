/*
 * Exposes app-wide state to the UI as StateFlows and passes user actions on to the call engine,
 * the mic watcher and navigation. Most flows are the injected services' own flows, passed through
 * as they are. Auth state is split into a status flow and a user-id flow, each kept hot in
 * viewModelScope. Channel URLs are checked first as a post discussion, then as a channel, and a
 * match becomes a navigation request.
 */
package ru.garsario.garsario.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import ru.garsario.garsario.app.nav.ChannelRoute
import ru.garsario.garsario.app.nav.CommentsRoute
import ru.garsario.garsario.app.nav.NavRequests
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.core.calls.CallSummary
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.mic.MicState
import ru.garsario.garsario.core.calls.mic.MicWatch
import ru.garsario.garsario.core.net.ConnectivityStatus
import ru.garsario.garsario.core.net.NetStatus
import ru.garsario.garsario.core.storage.CallReturnStyle
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.channels.ChannelLinks

/**
 * Корневая вью-модель: то, что живёт на уровне приложения, а не экрана, — активный
 * звонок (overlay + возврат из фона), сеть, смена темы и статус входа. Держит их в
 * StateFlow.
 */
@HiltViewModel
class RootViewModel @Inject constructor(
    themes: ThemeController,
    settings: LocalSettings,
    auth: AuthRepository,
    connectivity: ConnectivityStatus,
    private val micWatch: MicWatch,
    calls: CallApi,
    private val callEngine: CallEngine,
    private val navRequests: NavRequests,
) : ViewModel() {

    /**
     * Each of these properties is the service's own StateFlow, handed out unwrapped, so readers
     * see the service's current value with no extra collection here.
     */
    val callSummary: StateFlow<CallSummary> = calls.summary
    val callState: StateFlow<CallEngineState> = callEngine.state
    val callReturnStyle: StateFlow<CallReturnStyle> = settings.callReturnStyle
    val netStatus: StateFlow<NetStatus> = connectivity.status
    val micState: StateFlow<MicState> = micWatch.state
    val palette: StateFlow<AppPalette> = themes.palette
    val textScale: StateFlow<Double> = settings.textScale

    /**
     * Eagerly starts collecting when the view model is created, and the initial value is read from
     * the current auth state, so status is correct before any UI collector subscribes.
     */
    val authStatus: StateFlow<AuthStatus> = auth.state
        .map { it.status }
        .stateIn(viewModelScope, SharingStarted.Eagerly, auth.state.value.status)
    /**
     * Null whenever the auth state carries no user; it uses the same eager seeding as authStatus.
     */
    val userId: StateFlow<String?> = auth.state
        .map { it.user?.id }
        .stateIn(viewModelScope, SharingStarted.Eagerly, auth.state.value.user?.id)

    /** Полноэкранное окно звонка. */
    fun openCall() = callEngine.openCallScreen()

    fun openMicPrivacy() = micWatch.openSystemPrivacy()

    fun muteCall() = callEngine.toggleMute()
    fun hangUpCall() = callEngine.hangUp()
    /**
     * Hold acts as a toggle: it reads the engine's current onHold flag and requests the opposite.
     */
    fun holdCall() { callEngine.setHold(!callEngine.state.value.onHold) }
    fun audioCall() = callEngine.cycleAudioRoute()

    /**
     * Глобальный deep-link: ссылка на пост/комментарий канала
     * (см. [ChannelLinks]) → открываем обсуждение поста. Иначе ссылка на канал
     * заводит в ленту канала. Возвращает, совпала ли ссылка.
     */
    fun openChannelLink(url: String): Boolean {
        // The discussion match runs first, so a URL that both parsers accept opens comments rather
        // than the channel feed. For example, a comment id of 42 gives highlightCommentId 42 and
        // highlightPost false.
        ChannelLinks.discussion(url)?.let { (groupLabel, discussionPostId) ->
            // Без id комментария подсвечивается сам пост.
            navRequests.open(CommentsRoute(groupLabel, highlightCommentId = discussionPostId, highlightPost = discussionPostId == null))
            return true
        }
        ChannelLinks.channelId(url)?.let { channelId ->
            navRequests.open(ChannelRoute(channelId))
            return true
        }
        // Neither parser matched, so no navigation happens and the caller can handle the URL some
        // other way.
        return false
    }
}
