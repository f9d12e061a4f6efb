package ru.garsario.garsario.feature.chats.ui.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackState
import ru.garsario.garsario.feature.chats.ui.media.voice.VoiceRecorderController

/**
 * Состояние записи голосового, видимое экрану чата.
 */
class VoiceRecorderState {
    /**
     * Null when no recorder is attached. cancel() then does nothing.
     */
    internal var controller: VoiceRecorderController? = null

    /** True пока идёт запись. */
    var recording by mutableStateOf(false)
        /**
         * Setters are internal, so the chat screen can only read recording and elapsedMs.
         */
        internal set

    /** Сколько миллисекунд идёт запись. */
    var elapsedMs by mutableLongStateOf(0L)
        internal set

    /** Сообщения о записи. */
    internal val snack = MediaSnackState()

    /** Отменяет запись, если контроллер есть. */
    fun cancel() {
        controller?.cancel()
    }
}
