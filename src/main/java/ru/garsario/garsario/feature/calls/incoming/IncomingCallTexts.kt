/*
 * Holds fixed Russian strings for incoming calls, with a subtitle picked by the video flag.
 */
package ru.garsario.garsario.feature.calls.incoming

object IncomingCallTexts {
    const val ACCEPT = "Принять"
    const val DECLINE = "Отклонить"
    const val DEFAULT_CALLER = "Входящий звонок"
    fun subtitle(video: Boolean) = if (video) "Входящий видеозвонок" else "Входящий звонок"
}
