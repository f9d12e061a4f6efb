/*
 * Undoes the wallpaper-motion setup when the effect leaves composition by unregistering the
 * broadcast receiver, the content observer and the lifecycle observer that it was given.
 */
package ru.garsario.garsario.ui.wallpaper

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class WallpaperMotionDisposable(
    private val context: Context,
    private val receiver: WallpaperMotionReceiver,
    private val observer: WallpaperMotionObserver,
    private val owner: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // unregisterReceiver throws if this receiver was never registered on this context, so the
        // disposable must only be built after a matching registration.
        context.unregisterReceiver(receiver)
        context.contentResolver.unregisterContentObserver(observer)
        owner.lifecycle.removeObserver(lifecycleObserver)
    }
}
