/*
 * Holds one shared composable lambda, a close label at 18 sp scoped to RowScope, so call controls
 * reuse a single instance instead of building it again.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$CallControlsKt` {

    val `lambda$_757883378`: @Composable RowScope.() -> Unit = {
        Text(
            "Закрыть", fontSize = 18.sp,
        )
    }
}
