package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.Surface

@Composable
private fun MenuItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    DropdownMenuItem(
        text = {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
            )
        },
        onClick = onClick,
        leadingIcon = { Icon(icon, contentDescription = null) },
        modifier = Modifier.heightIn(min = 52.dp),
    )
}

/** Верхняя панель режима выделения: [×] [Выбрано: N] [переслать] [удалить]. */
@Composable
private fun SelectionTopBar(
    count: Int,
    canDelete: Boolean,
    onClose: () -> Unit,
    onForward: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    BarSurface {
        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Отменить выделение") }
        Text(
            text = "\u0412\u044b\u0431\u0440\u0430\u043d\u043e: $count",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.weight(1f).padding(start = 8.dp),
        )
        IconButton(onClick = onForward) { Icon(Icons.AutoMirrored.Filled.Forward, contentDescription = "Переслать") }
        // Only delete depends on canDelete; forward stays enabled.
        IconButton(onClick = onDelete, enabled = canDelete, colors = IconButtonDefaults.iconButtonColors(contentColor = colors.error)) {
            Icon(Icons.Filled.Delete, contentDescription = "Удалить")
        }
    }
}

/**
 * Поверхность плашки: строка на всю ширину с отступом под статус-бар и боковые
 * инсеты ([WindowInsets.safeDrawing], только сверху и по бокам), высотой не меньше 64 dp.
 */
@Composable
private fun BarSurface(content: @Composable RowScope.() -> Unit) {
    Surface(
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 3.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
                )
                .heightIn(min = 64.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/**
 * Плашка закреплённого сообщения под шапкой чата (см. [ChatPins]). «N из M» только
 * при нескольких закрепах.
 */
@Composable
private fun PinnedBar(
    pin: PinnedMessage,
    index: Int,
    total: Int,
    canUnpin: Boolean,
    onGo: () -> Unit,
    onUnpin: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val label = ChatPins.preview(pin.message)
    // index is zero-based, so index 0 with total 3 shows "1" and "3"; a single pin shows the plain
    // label with no counter.
    val counter = if (total > 1) "\u0417\u0430\u043a\u0440\u0435\u043f\u043b\u0451\u043d\u043d\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 ${index + 1} \u0438\u0437 $total" else "\u0417\u0430\u043a\u0440\u0435\u043f\u043b\u0451\u043d\u043d\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435"
    Surface(
        color = colors.surface,
        shadowElevation = 1.dp,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onGo),
        ) {
            // weight(1f) gives the text column all the width left over, so the unpin button stays
            // at the end, and long text ends in an ellipsis on one line.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(
                    text = counter,
                    style = MaterialTheme.typography.labelSmall,
                    color = colors.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Крестик открепления показывается только при праве откреплять.
            if (canUnpin) {
                IconButton(onClick = onUnpin) { Icon(Icons.Filled.Close, contentDescription = "Открепить") }
            }
        }
    }
}
