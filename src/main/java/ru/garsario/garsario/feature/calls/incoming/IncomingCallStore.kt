/*
 * Keeps one pending incoming call and a map of cancelled calls in a private SharedPreferences
 * file, each stored as a single string. Calls are converted by encodeCall/decodeCall, and the map
 * by encodeCancelled/decodeCancelled. Saving again overwrites the earlier value.
 */
package ru.garsario.garsario.feature.calls.incoming

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Persists the pending incoming call and the cancelled calls in SharedPreferences.
 * Writes use commit() so they complete synchronously.
 */
@Singleton
class IncomingCallStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun savePending(call: IncomingCall) {
        prefs.edit().putString(KEY_PENDING, encodeCall(call)).commit()
    }

    /**
     * Whatever decodeCall returns for the stored string is the result, and it gets null when
     * nothing was saved.
     */
    fun loadPending(): IncomingCall? = decodeCall(prefs.getString(KEY_PENDING, null))

    fun clearPending() {
        // The contains check skips the commit when there is no pending call to remove.
        if (prefs.contains(KEY_PENDING)) {
            prefs.edit().remove(KEY_PENDING).commit()
        }
    }

    /**
     * Replaces the whole stored map, so adding one entry needs load, merge, then save.
     */
    fun saveCancelled(map: Map<String, Long>) {
        prefs.edit().putString(KEY_CANCELLED, encodeCancelled(map)).commit()
    }

    fun loadCancelled(): Map<String, Long> = decodeCancelled(prefs.getString(KEY_CANCELLED, null))

    /**
     * Wipes every key in the file, both pending and cancelled data.
     */
    fun clear() {
        prefs.edit().clear().commit()
    }

    private companion object {
        const val FILE = "xion_incoming_calls"
        const val KEY_PENDING = "pending_call"
        const val KEY_CANCELLED = "cancelled_calls"
    }
}
