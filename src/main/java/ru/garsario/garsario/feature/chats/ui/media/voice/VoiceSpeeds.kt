/*
 * Cycles voice speed 1 → 1.5 → 2 → 1 and labels it. valid maps any other value to 1, so
 * next(0.75f) returns 1.5f.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

object VoiceSpeeds {
    fun next(value: Float): Float = when (valid(value)) {
        1f -> 1.5f
        1.5f -> 2f
        else -> 1f
    }

    fun label(value: Float): String = when (valid(value)) {
        1.5f -> "1,5×"
        2f -> "2×"
        else -> "1×"
    }

    fun valid(value: Float): Float = when (value) {
        1f, 1.5f, 2f -> value
        else -> 1f
    }
}
