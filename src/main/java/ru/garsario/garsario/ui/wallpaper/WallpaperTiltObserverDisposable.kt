/*
 * Removes the tilt content observer from the context's resolver when the effect is disposed, so
 * the animation flag stops updating.
 */
package ru.garsario.garsario.ui.wallpaper

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class WallpaperTiltObserverDisposable(
    private val context: Context,
    private val observer: WallpaperTiltObserver,
) : DisposableEffectResult {
    override fun dispose() {
        context.contentResolver.unregisterContentObserver(observer)
    }
}
