/*
 * Holds one shared composable lambda that draws CallWallpaper; as a field of an object it is
 * created once and reused by every caller.
 */
@file:Suppress(
  "ktlint:standard:function-naming",
)

package ru.garsario.garsario.feature.calls.incoming

import androidx.compose.runtime.Composable
import ru.garsario.garsario.ui.wallpaper.CallWallpaper

object ComposableSingletonsIncomingCallActivity {
    @JvmField
    internal val `lambda-293265172`: @Composable () -> Unit = { CallWallpaper() }
}
