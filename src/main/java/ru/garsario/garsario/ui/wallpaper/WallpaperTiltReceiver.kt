/*
 * Copies the current battery-saver state into shared state on every broadcast that it receives.
 */
package ru.garsario.garsario.ui.wallpaper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.compose.runtime.MutableState

/** Updates the battery-saver flag used by the wallpaper tilt. */
internal class WallpaperTiltReceiver(
    private val power: PowerManager?,
    private val powerSave: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null power manager reads as saver off, because the ?. call yields null and null ==
        // true is false.
        val saverOn = power?.isPowerSaveMode == true
        powerSave.value = saverOn
    }
}
