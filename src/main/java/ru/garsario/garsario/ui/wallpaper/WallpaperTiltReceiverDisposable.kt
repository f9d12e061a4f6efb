/*
 * Unregisters the tilt broadcast receiver from the context once the effect is disposed.
 */
package ru.garsario.garsario.ui.wallpaper

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class WallpaperTiltReceiverDisposable(
    private val context: Context,
    private val receiver: WallpaperTiltReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(receiver)
    }
}
