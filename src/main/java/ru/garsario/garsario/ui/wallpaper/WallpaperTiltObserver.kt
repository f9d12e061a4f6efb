/*
 * A content observer that writes the current system animation flag into shared state each time the
 * watched setting changes.
 */
package ru.garsario.garsario.ui.wallpaper

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableState

/** Re-reads the system animation setting when it changes. */
internal class WallpaperTiltObserver(
    private val context: Context,
    private val systemAnimations: MutableState<Boolean>,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        // The selfChange flag is ignored, and every notification re-reads the setting.
        systemAnimations.value = wallpaperAnimationsEnabled(context)
    }
}
