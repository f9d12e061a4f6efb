/*
 * Tears down tilt sensing by removing the lifecycle observer, unregistering the sensor listener
 * when a sensor manager exists, and resetting the offset.
 */
package ru.garsario.garsario.ui.wallpaper

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class WallpaperTiltSensorDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val manager: SensorManager?,
    private val listener: WallpaperTiltListener,
    private val offset: MutableState<Offset>,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        manager?.unregisterListener(listener)
        // The offset is reset to zero so the wallpaper is not left shifted by the last reading
        // after sensing stops.
        offset.value = Offset.Zero
    }
}
