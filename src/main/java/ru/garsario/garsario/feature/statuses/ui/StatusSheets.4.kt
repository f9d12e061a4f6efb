package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.FloatingContextMenu103

/**
 * Контекстное меню статуса. [anchorBounds] передаётся меню как область привязки.
 */
@Composable
fun StatusMenuSheet(
    item: StatusItem,
    canDelete: Boolean,
    onDismiss: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
    onReport: (() -> Unit)? = null,
    anchorBounds: IntRect? = null
) {
    // visible is fixed to true, so the caller hides the menu by no longer composing it after
    // onDismiss.
    FloatingContextMenu103(
        visible = true,
        onDismiss = onDismiss,
        anchorBounds = anchorBounds,
    ) {
        Column(Modifier.padding(bottom = 8.dp)) {
            // Each action calls onDismiss before its own callback, so the menu is closed first
            // whatever the callback does next.
            SheetAction(XionIcons.ForumOutlined, "Поделиться в чат", onClick = { onDismiss(); onShare() })
            // Report appears only for statuses that are not mine, and only when the caller
            // supplies onReport.
            if (!item.mine && onReport != null) {
                SheetAction(XionIcons.ErrorOutline, "Пожаловаться", danger = true, onClick = { onDismiss(); onReport() })
            }
            // canDelete alone decides whether delete is offered, including for someone else's
            // status.
            if (canDelete) {
                SheetAction(
                    XionIcons.DeleteOutline,
                    if (item.mine) "Удалить" else "Удалить чужой статус",
                    danger = true,
                    onClick = { onDismiss(); onDelete() }
                )
            }
        }
    }
}

@Composable
fun DeleteStatusDialog(item: StatusItem, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { deleteConfirmButton(onDismiss, onConfirm) },
        dismissButton = { deleteCancelButton(onDismiss) },
        title = { Text(if (item.mine) "Удалить статус?" else "Удалить чужой статус?") },
        text = {
            Text(
                if (item.mine) "Его больше никто не увидит."
                else "Статус пропадёт у всех родных."
            )
        }
    )
}

/**
 * Parameter order is the reverse of setCaptionValue's.
 */
private fun captionValueSetter(value: String, state: MutableState<String>) {
    setCaptionValue(state, value)
}

// Отправка без подписи: первым аргументом передаётся null.
private fun submitWithNullCaption(function: (String?, String) -> Unit, state: MutableState<String>) {
    function(null, captionValueOf(state))
}

// Отправка с пустой подписью.
private fun submitWithEmptyCaption(function: (String?, String) -> Unit, state: MutableState<String>) {
    function("", captionValueOf(state))
}

// Отправка введённой подписи без пробелов по краям.
private fun submitTrimmedCaption(
    function: (String?, String) -> Unit,
    state: MutableState<String>,
    state1: MutableState<String>
) {
    // Only the caption text from state is trimmed; the second argument comes from state1
    // unchanged.
    function(captionTextOf(state).trim(), captionValueOf(state1))
}
