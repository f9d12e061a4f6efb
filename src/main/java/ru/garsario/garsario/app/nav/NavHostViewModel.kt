/*
 * Hilt view model handing the navigation host the shared NavRequests bus, the voice player and the
 * CallApi summary flow, and passing the two prompt timestamps straight through to LocalSettings as
 * suspend reads and writes.
 */
package ru.garsario.garsario.app.nav

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.core.calls.CallSummary
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.feature.chats.ui.media.voice.VoicePlayer

@HiltViewModel
class NavHostViewModel @Inject constructor(
    val requests: NavRequests,
    private val settings: LocalSettings,
    calls: CallApi,
    /** Плеер голосовых сообщений. */
    val voice: VoicePlayer,
) : ViewModel() {

    /** Состояние текущего звонка. */
    val call: StateFlow<CallSummary> = calls.summary

    /**
     * Each getter returns whatever millisecond value its matching setter last stored.
     */
    suspend fun notifPromptAt(): Long = settings.notifPromptAt()

    suspend fun setNotifPromptAt(ms: Long) = settings.setNotifPromptAt(ms)

    suspend fun batteryPromptAt(): Long = settings.batteryPromptAt()

    suspend fun setBatteryPromptAt(ms: Long) = settings.setBatteryPromptAt(ms)
}
