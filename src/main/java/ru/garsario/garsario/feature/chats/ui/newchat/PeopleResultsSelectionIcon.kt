/*
 * Draws the trailing selection marker for a person row. When selected, it shows a checked circle
 * tinted primary; otherwise it shows an outlined circle tinted onSurfaceVariant.
 * contentDescription is null, while the enclosing row in PeopleResultsItem declares Role.Checkbox.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

internal class PeopleResultsSelectionIcon(
    private val selected: Boolean,
    private val scheme: ColorScheme,
) {
    @Composable
    operator fun invoke() {
        val vector: ImageVector =
            if (selected) {
                XionIcons.checkCircle
            } else {
                XionIcons.circleOutlined
            }
        val tint =
            if (selected) {
                scheme.primary
            } else {
                scheme.onSurfaceVariant
            }
        Icon(
            vector,
            contentDescription = null,
            tint = tint,
        )
    }
}
