/*
 * Holds fixed Compose content lambdas: one title text with no receiver, and several RowScope
 * bodies that lay out a label, and in one case an icon and spacer, inside a caller's row. Each is
 * a val on a singleton object, so every caller reuses the same lambda instance.
 */
package ru.garsario.garsario.feature.devices.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

// Shared composable lambdas used by the linked devices screen.
internal object `ComposableSingletons$LinkedDevicesScreenKt` {
    /**
     * Has no receiver, so it fits any plain composable slot, unlike the RowScope bodies below.
     */
    val `lambda$556277635`: @Composable () -> Unit = {
        Text(
            text = "Связанные устройства",
        )
    }

    /**
     * The enclosing row places icon, 8.dp spacer and label left to right; with contentDescription
     * null, accessibility services skip the icon and the text describes the row.
     */
    val `lambda$-915381064`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = XionIcons.QrCodeScanner,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
        )
        Spacer(
            modifier = Modifier.size(8.dp),
        )
        Text(
            text = "Привязать устройство",
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Holds no state, so one shared instance serves every place it is passed.
     */
    val `lambda$-2108562788`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Повторить",
        )
    }

    val `lambda$-1738518899`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отмена",
        )
    }

    val `lambda$1653527819`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Выйти",
        )
    }

    /**
     * Shows the same label as the lambda above; callers pick between the two by reference.
     */
    val `lambda$506924977`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Выйти",
        )
    }
}
