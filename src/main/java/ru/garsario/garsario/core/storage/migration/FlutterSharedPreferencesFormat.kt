/*
 * Names in the FlutterSharedPreferences file read by FlutterSharedPrefsReader: each stored key is
 * KEY_PREFIX plus a short name, and a big number is kept as a string beginning with
 * BIG_INTEGER_PREFIX.
 */
package ru.garsario.garsario.core.storage.migration

internal object FlutterSharedPreferencesFormat {
    const val PREFS_NAME = "FlutterSharedPreferences"

    // Плагин пишет ключи как `flutter.<имя>`.
    const val KEY_PREFIX = "flutter."

    const val BIG_INTEGER_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBCaWdJbnRlZ2Vy"

    const val HAD_SESSION = "had_session"
    const val STATUSES_MUTED = "statuses_muted"
    const val NOTIF_PROMPT_AT = "notif_prompt_at"

    /** Ключи, которые не переносятся. */
    val NOT_MIGRATED_KEYS = listOf("pending_call", "accepted_call_v1", "cancelled_calls")
}
