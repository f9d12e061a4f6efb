package ru.garsario.garsario.ui.wallpaper

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.PowerManager
import androidx.compose.runtime.MutableState

/** Refreshes the wallpaper-motion gate when the observed setting changes. */
internal class WallpaperMotionObserver(
    private val context: Context,
    private val power: PowerManager?,
    private val allowed: MutableState<Boolean>,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        // Shares one refresh with WallpaperMotionReceiver, so either trigger recomputes the gate
        // the same way; selfChange is ignored.
        wallpaperMotionActiveRefresh(context, power, allowed)
    }
}

/** Recomputes the wallpaper-motion gate: system animations on and battery saver off. */
internal fun wallpaperMotionActiveRefresh(context: Context, power: PowerManager?, allowed: MutableState<Boolean>) {
    allowed.value = wallpaperAnimationsEnabled(context) && power?.isPowerSaveMode != true
}
