package ru.garsario.garsario.feature.calls.incoming

/** Окна отменённых звонков (по ключу сессии или комнаты) и дедуп недавно показанных.
 *  Текущее время берётся из now. */
class CallSessions(private val now: () -> Long) {
    private val cancelled = LinkedHashMap<String, Long>() // ключ → момент истечения
    private val shown = LinkedHashMap<String, Long>()     // ключ → момент показа

    fun markCancelled(key: String, session: Boolean) {
        if (key.isEmpty()) return
        val now = now()
        // Окно для сессии длиннее, чем для комнаты.
        cancelled[key] = now + if (session) SESSION_WINDOW_MS else ROOM_WINDOW_MS
        prune(now)
    }

    fun isCancelled(key: String): Boolean {
        if (key.isEmpty()) return false
        val at = cancelled[key] ?: return false
        // The check is strict: a key stops being cancelled at exactly its stored moment, matching
        // prune's <=.
        return now() < at
    }

    /** Помечает показанным (дедуп). false — недавно уже был, не рисовать. */
    fun tryMarkShown(key: String): Boolean {
        val now = now()
        prune(now)
        val at = shown[key]
        // A key shown at 0 is refused at 44999 and allowed again from 45000.
        if (at != null && now - at < DEDUPE_WINDOW_MS) return false
        shown[key] = now
        return true
    }

    /** Копия действующих окон отмен (просроченные предварительно удаляются). */
    fun exportCancelled(): Map<String, Long> {
        prune(now())
        return LinkedHashMap(cancelled)
    }
    fun importCancelled(map: Map<String, Long>) {
        for ((k, v) in map) {
            val current = cancelled[k]
            // On a merge the later expiry wins, so an import never shortens an existing window.
            if (current == null || current < v) cancelled[k] = v
        }
        prune(now())
    }

    private fun prune(now: Long) {
        cancelled.entries.removeAll { it.value <= now }
        shown.entries.removeAll { now - it.value >= DEDUPE_WINDOW_MS }
    }

    companion object {
        const val DEDUPE_WINDOW_MS = 45_000L
        const val SESSION_WINDOW_MS = 120_000L
        const val ROOM_WINDOW_MS = 25_000L
    }
}
