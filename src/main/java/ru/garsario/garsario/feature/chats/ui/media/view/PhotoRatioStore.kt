/*
 * Caches photo aspect ratios per URL in photoRatios and a private SharedPreferences file, with
 * reads falling back from photoRatios to disk.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import android.content.Context
import kotlin.random.Random

object PhotoRatioStore {
    private const val PREFS = "xion_photo_ratios"
    private const val MAX_ENTRIES = 4_000

    fun get(context: Context, url: String): Float? {
        photoRatios[url]?.let { return it }
        // A missing key yields the 0f default, and any ratio not above zero reads back as null.
        val disk = runCatching {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getFloat(url, 0f)
                .takeIf { it > 0f }
        }.getOrNull()
        if (disk != null) photoRatios.put(url, disk)
        return disk
    }

    fun put(context: Context, url: String, ratio: Float) {
        photoRatios.put(url, ratio)
        runCatching {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Occasionally check the stored size and wipe it once it grows too large.
            if (Random.nextInt(50) == 0 && prefs.all.size > MAX_ENTRIES) {
                // Clearing drops every stored ratio, but the write below still saves the current
                // one.
                prefs.edit().clear().apply()
            }
            prefs.edit().putFloat(url, ratio).apply()
        }
    }
}
