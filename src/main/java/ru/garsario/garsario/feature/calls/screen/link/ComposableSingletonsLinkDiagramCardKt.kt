/*
 * Keeps the close-button icon as one shared composable lambda: 26 dp, labelled "Закрыть" and
 * tinted with TextSecondary.
 */
package ru.garsario.garsario.feature.calls.screen.link

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

internal val closeIcon: @Composable () -> Unit = {
    Icon(XionIcons.Close, "Закрыть", Modifier.size(26.dp), TextSecondary)
}
