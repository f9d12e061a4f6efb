/*
 * Holds the call's background and mask selection and a separately pinned background, persists them
 * in SharedPreferences and publishes them with a processing status as StateFlows. Public mutators
 * lock the instance and funnel through select or setPinnedBackground, which skip unchanged values,
 * write prefs and then update the flows. Changing the selection resets status to Off, so whoever
 * processes effects must report status again. ifSelected lets such a processor act only while its
 * selection is still current.
 */
package ru.garsario.garsario.core.calls.effects

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Выбор фона и маски для звонка. Выбор сохраняется в SharedPreferences;
 * закреплённый фон подставляется в выбор при начале звонка.
 */
@Singleton
class CallEffects129 @Inject constructor(@ApplicationContext context: Context) {
    private val pref = context.getSharedPreferences("heon_call_effects129", Context.MODE_PRIVATE)
    /**
     * Catalog ids are captured once; the select methods and readId reject anything outside these
     * sets.
     */
    private val bgIds = CallEffectsCatalog129.backgrounds.mapTo(HashSet()) { it.id }
    private val maskIds = CallEffectsCatalog129.masks.mapTo(HashSet()) { it.id }
    /**
     * Initializer order matters: bgIds must exist before this read, and this must precede
     * _selection, whose starting background is the pinned one, not the saved background_id.
     */
    private val _pinnedBackgroundId = MutableStateFlow(readPinnedBackground())
    val pinnedBackgroundId: StateFlow<String> = _pinnedBackgroundId.asStateFlow()
    private val _selection = MutableStateFlow(CallEffectSelection129(_pinnedBackgroundId.value, readId("mask_id", maskIds)))
    val selection: StateFlow<CallEffectSelection129> = _selection.asStateFlow()
    private val _status = MutableStateFlow(CallEffectStatus129.Off)
    val status: StateFlow<CallEffectStatus129> = _status.asStateFlow()

    @Synchronized
    fun selectBackground(id: String) {
        if (id in bgIds) select(_selection.value.copy(backgroundId = id))
    }

    @Synchronized
    fun selectMask(id: String) {
        if (id in maskIds) select(_selection.value.copy(maskId = id))
    }

    @Synchronized
    fun pinCurrentBackground() {
        val current = _selection.value.backgroundId
        // A "none" background is never pinned here; unpinBackground stores it instead.
        if (current != "none") setPinnedBackground(current)
    }

    @Synchronized
    fun unpinBackground() = setPinnedBackground("none")

    @Synchronized
    fun beginCall() {
        // Only the background is replaced: pinned "x" and selection ("y", "m") give ("x", "m").
        select(_selection.value.copy(backgroundId = _pinnedBackgroundId.value))
    }

    @Synchronized
    fun clear() {
        setPinnedBackground("none")
        select(CallEffectSelection129())
    }

    /** Выполняет action, только если текущий выбор совпадает с expected. */
    fun ifSelected(expected: CallEffectSelection129, action: () -> Unit): Boolean = synchronized(this) {
        // The action runs under the same lock as the mutators, so the selection cannot change
        // while it runs.
        if (_selection.value == expected) {
            action()
            true
        } else false
    }

    @Synchronized
    fun setProcessingStatus(status: CallEffectStatus129) {
        // The reported status is ignored while the selection is the all-"none" default.
        _status.value = if (_selection.value == CallEffectSelection129()) CallEffectStatus129.Off else status
    }

    private fun select(next: CallEffectSelection129) {
        // An equal selection returns early, so the prefs are not rewritten and the status is not
        // reset.
        if (next == _selection.value) return
        pref.edit().putString("background_id", next.backgroundId).putString("mask_id", next.maskId).apply()
        // The old status is cleared before observers see the new selection.
        _status.value = CallEffectStatus129.Off
        _selection.value = next
    }

    private fun setPinnedBackground(id: String) {
        if (_pinnedBackgroundId.value == id) return
        pref.edit().putString("pinned_background_id", id).apply()
        _pinnedBackgroundId.value = id
    }

    private fun readPinnedBackground(): String = when {
        // Once the migration has written this key, background_id no longer feeds the pinned value.
        pref.contains("pinned_background_id") -> readId("pinned_background_id", bgIds)
        else -> readId("background_id", bgIds).also {
            // Однократный перенос background_id в pinned_background_id.
            pref.edit().putString("pinned_background_id", it).apply()
        }
    }

    // Значение вне разрешённого множества или не строкового типа даёт "none".
    private fun readId(key: String, allowed: Set<String>): String = try {
        pref.getString(key, "none")?.takeIf { it in allowed } ?: "none"
    } catch (_: ClassCastException) {
        "none"
    }
}
