/*
 * Tracks the type:id keys the user has reported, exposes them as a StateFlow and persists them
 * through injected load and save functions. The Inject constructor backs those functions with a
 * private SharedPreferences string set. Reports on users are never stored, and only the newest MAX
 * keys are kept. Session hooks clear both memory and storage.
 */
package ru.garsario.garsario.feature.safety.data

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks

/**
 * Локальный набор «я уже пожаловался на этот контент».
 * Persist в SharedPreferences — переживает рестарт.
 * Жалобы на пользователей не сохраняются.
 * Лимит на ключи, чтобы набор не рос бесконечно.
 */
@Singleton
class ReportedContent(
    private val load: () -> Set<String>,
    private val save: (Set<String>) -> Unit,
) : SessionHooks {
    /**
     * If load fails, the set starts empty instead of throwing during construction.
     */
    private val _keys = MutableStateFlow(runCatching(load).getOrDefault(emptySet()))
    val keys: StateFlow<Set<String>> = _keys.asStateFlow()

    @Inject
    constructor(@ApplicationContext context: Context) : this(
        load = { prefs(context).getStringSet(KEY, emptySet())?.toSet() ?: emptySet() },
        save = { v -> prefs(context).edit().putStringSet(KEY, v).apply() },
    )

    fun isHidden(type: ReportTargetType, id: String): Boolean = _keys.value.contains(ReportKeys.key(type, id))

    fun hide(target: ReportTarget) {
        if (target.type == ReportTargetType.User) return
        // The loop retries until compareAndSet succeeds, so concurrent hides do not lose keys.
        // save runs before the swap and its errors are ignored, so a failed write still updates
        // memory. With 500 keys stored, adding a new key drops the first key in iteration order.
        while (true) {
            val cur = _keys.value
            // Ключ переносится в конец, чтобы лимит отсекал самые старые.
            val next = (cur - target.key).plus(target.key).toList().takeLast(MAX).toSet()
            runCatching { save(next) }
            if (_keys.compareAndSet(cur, next)) return
        }
    }

    override suspend fun wipeUserData() {
        clearForLogout()
    }

    override suspend fun wipeUserData(fence: SessionCleanupFence) {
        fence.run {
            clearForLogout()
        }
    }

    private fun clearForLogout() {
        // Memory is cleared first and storage errors are swallowed, so logout cleanup never throws
        // from here.
        _keys.value = emptySet()
        runCatching { save(emptySet()) }
    }

    private companion object {
        const val PREFS = "xion_reported"
        const val KEY = "keys"
        const val MAX = 500

        fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
}
