/*
 * A broadcast receiver that recomputes the shared motion gate whenever a broadcast it is
 * registered for arrives.
 */
package ru.garsario.garsario.ui.wallpaper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.compose.runtime.MutableState

/** Refreshes the wallpaper-motion gate on battery-saver changes. */
internal class WallpaperMotionReceiver(
    private val context: Context,
    private val power: PowerManager?,
    private val allowed: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // It uses the stored context instead of the callback's nullable one and ignores the
        // intent, so every broadcast triggers a full recompute.
        wallpaperMotionActiveRefresh(this.context, power, allowed)
    }
}
