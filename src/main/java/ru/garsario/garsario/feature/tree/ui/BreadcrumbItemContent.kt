/*
 * Renders one breadcrumb step in a lazy list: the id at index i becomes a label through the tree,
 * a chevron precedes every step but the first, and a button reports through onJump how many
 * trailing path steps to drop. The step at path's last index is disabled and shown bold.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.TextButton

@Composable
internal fun LazyItemScope.BreadcrumbItemContent(
    items: List<String>,
    tree: KinTree,
    path: List<String>,
    onJump: (Int) -> Unit,
    i: Int,
) {
    val id = items[i]
    val p = tree.get(id)
    // The ego id gets a fixed label; an unknown id, or a person whose shortName is null or empty,
    // shows a dash.
    val label = when {
        id == tree.egoId -> "\u0412\u044b"
        p == null -> "—"
        else -> p.shortName?.ifEmpty { null } ?: "—"
    }
    // This is measured against path, so items and path must agree by index.
    val isLast = i == path.lastIndex
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (i > 0) {
            Icon(
                XionIcons.chevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        TextButton(
            onClick = {
                val stepsToRemove = path.size - 1 - i
                onJump(stepsToRemove)
            },
            modifier = Modifier.heightIn(min = 48.dp),
            enabled = !isLast,
            contentPadding = PaddingValues(
                horizontal = 8.dp,
                vertical = 0.dp,
            ),
        ) {
            Text(
                label,
                color = if (isLast) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.primary
                },
                fontWeight = if (isLast) {
                    FontWeight.Bold
                } else {
                    FontWeight.Medium
                },
            )
        }
    }
}
