/*
 * Holds three fixed text slots for the screen-share touch settings: a show-touches label, a
 * row-scoped label for opening Android settings, and a row-scoped done label.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$ScreenShareTouchSettingsKt` {

    val `lambda$1468251385`: @Composable () -> Unit = {
        Text(
            "Показывать касания",
        )
    }

    val `lambda$_1639115086`: @Composable RowScope.() -> Unit = {
        Text(
            "Настройки Android",
        )
    }

    val `lambda$_231389136`: @Composable RowScope.() -> Unit = {
        Text(
            "Готово",
        )
    }
}
