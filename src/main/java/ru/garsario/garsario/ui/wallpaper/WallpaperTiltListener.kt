/*
 * Turns raw three-axis sensor events into a screen offset: the tracker maps each reading, together
 * with the display rotation, to x and y, which are written into shared Compose state.
 */
package ru.garsario.garsario.ui.wallpaper

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.view.Surface
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import ru.garsario.garsario.core.theme.WallpaperTiltTracker

/** Feeds sensor readings through the tracker into the tilt offset; a
 *  missing display reads as rotation 0. */
internal class WallpaperTiltListener(
    private val tracker: WallpaperTiltTracker,
    private val view: View,
    private val offset: MutableState<Offset>,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        // Events with fewer than three values are dropped, and the last offset stays in place.
        if (event.values.size < 3) return
        @Suppress("DEPRECATION")
        val rotation = view.display?.rotation ?: Surface.ROTATION_0
        val (x, y) = tracker.sample(
            event.values[0], event.values[1], event.values[2], rotation,
        )
        // Writing this state makes any composable that reads the offset recompose.
        offset.value = Offset(x, y)
    }

    /**
     * Changes in accuracy are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
