/*
 * Holds ready-made Compose content for the account-end screen: two icon-and-label rows, a logout
 * label and a close icon. Each lambda is a property created once with the object, so callers pass
 * the same instance into row or button slots on every recomposition.
 */
package ru.garsario.garsario.feature.safety.ui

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

object AccountEndScreensComposables {
    /**
     * The icon has no content description because the Text beside it names the row, and the 8 dp
     * Spacer keeps the icon and label apart.
     */
    internal val rulesRowContent: @Composable RowScope.() -> Unit = {
        Icon(XionIcons.descriptionOutlined, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.size(8.dp))
        Text("Правила HEON")
    }

    internal val supportRowContent: @Composable RowScope.() -> Unit = {
        Icon(XionIcons.helpOutline, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.size(8.dp))
        Text("Поддержка")
    }

    internal val logoutButtonContent: @Composable RowScope.() -> Unit = {
        Text("Выйти", style = MaterialTheme.typography.titleMedium)
    }

    internal val closeIconContent: @Composable () -> Unit = {
        Icon(XionIcons.close, contentDescription = "Закрыть")
    }
}
