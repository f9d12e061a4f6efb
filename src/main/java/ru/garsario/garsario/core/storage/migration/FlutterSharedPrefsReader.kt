/*
 * Reads three values from the Flutter SharedPreferences file into a Result, taking one snapshot
 * via prefs.all. Each field is looked up as "flutter." plus its short name and type-checked. A
 * missing or wrongly typed field becomes null with a warning logged, while a failure of the whole
 * read marks all three fields unreadable.
 */
package ru.garsario.garsario.core.storage.migration

import android.content.SharedPreferences
import android.util.Log
import java.math.BigInteger

class FlutterSharedPrefsReader(private val prefs: SharedPreferences) {

    /**
     * `unreadable` — поля, которые не удалось прочитать, потому что файл
     * не прочитался целиком.
     */
    data class Result(
        val hadSession: Boolean?,
        val statusesMuted: Boolean?,
        val notifPromptAtMs: Long?,
        val unreadable: Set<LegacyField>,
    )

    fun read(): Result {
        val entries = try {
            prefs.all
        } catch (e: Exception) {
            // Файл не прочитался — все его поля считаем нечитаемыми.
            Log.w(TAG, "FlutterSharedPreferences не прочитался: ${e.javaClass.name}: ${e.message}")
            // unreadable holds only these three fields, so callers can tell "file failed" apart
            // from "value absent".
            return Result(null, null, null, setOf(LegacyField.HAD_SESSION, LegacyField.STATUSES_MUTED, LegacyField.NOTIF_PROMPT_AT))
        }

        return Result(
            hadSession = bool(entries, "had_session"),
            statusesMuted = bool(entries, "statuses_muted"),
            notifPromptAtMs = long_(entries, "notif_prompt_at"),
            unreadable = emptySet(),
        )
    }

    private fun bool(entries: Map<String, *>, key: String): Boolean? {
        // An absent key and a stored null both return null here without logging.
        val value = entries[FlutterSharedPreferencesFormat.KEY_PREFIX + key] ?: return null
        if (value is Boolean) return value
        Log.w(TAG, "$key: не bool (${value.javaClass.simpleName}), пропускаем")
        return null
    }

    /**
     * Число лежит как Long, Int или строка с BigInteger в base36 под префиксом.
     */
    private fun long_(entries: Map<String, *>, key: String): Long? {
        // A String goes through bigIntegerOrNull. For example, prefix plus "zz" gives 35*36+35 =
        // 1295.
        val value = entries[FlutterSharedPreferencesFormat.KEY_PREFIX + key] ?: return null
        return when (value) {
            is Long -> value
            is Int -> value.toLong()
            is String -> bigIntegerOrNull(value).also {
                if (it == null) Log.w(TAG, "$key: строка вместо int, пропускаем")
            }
            else -> {
                Log.w(TAG, "$key: не int (${value.javaClass.simpleName}), пропускаем")
                null
            }
        }
    }

    private fun bigIntegerOrNull(value: String): Long? {
        if (!value.startsWith(FlutterSharedPreferencesFormat.BIG_INTEGER_PREFIX)) return null
        return try {
            // bitLength excludes the sign, so a value below 64 bits fits a signed Long. An empty
            // remainder or a non-base36 character throws NumberFormatException and yields null.
            BigInteger(value.substring(FlutterSharedPreferencesFormat.BIG_INTEGER_PREFIX.length), 36)
                .takeIf { it.bitLength() < 64 }?.toLong()
        } catch (e: NumberFormatException) {
            null
        }
    }

    private companion object {
        const val TAG = "XionMigration"
    }
}
