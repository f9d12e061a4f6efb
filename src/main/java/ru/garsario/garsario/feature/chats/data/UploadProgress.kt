package ru.garsario.garsario.feature.chats.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Live upload progress, keyed by upload id.
 */
@Singleton
class UploadProgress @Inject constructor() {
    private val _state = MutableStateFlow<Map<String, Float>>(emptyMap())

    /** Current upload fraction (0f..1f) keyed by one owner-provided upload id. */
    val state: StateFlow<Map<String, Float>> = _state.asStateFlow()

    /** Record progress without flooding the UI — coalesce to ~1% steps per key. */
    fun report(key: String, sent: Long, total: Long) {
        // A total of zero or less reports nothing and keeps the previous value.
        val f = fraction(sent, total) ?: return
        // Stores only when the whole percent changes. 0.012 is stored, then 0.019 is dropped
        // because both truncate to 1. A key's first report is always stored.
        _state.update { cur ->
            val prev = cur[key]
            // Drop sub-percent updates.
            if (prev == null || (f * 100f).toInt() != (prev * 100f).toInt()) cur + (key to f) else cur
        }
    }

    fun clear(key: String) {
        _state.update { it - key }
    }

    /**
     * Example: fraction(150, 100) clamps to 1f, and fraction(5, 0) is null.
     */
    companion object {
        /**
         * Pure progress math: null when [total] is unknown, else clamped to 0..1.
         */
        fun fraction(sent: Long, total: Long): Float? =
            if (total <= 0) null else (sent.toDouble() / total).coerceIn(0.0, 1.0).toFloat()
    }
}
