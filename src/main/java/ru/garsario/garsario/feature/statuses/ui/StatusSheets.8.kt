package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.feature.statuses.data.StatusComment
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.ListItem

private fun commentsSheetSubmit(
    text: androidx.compose.runtime.MutableState<String>,
    onResult: (String) -> Unit,
) {
    // The state is only read here, never cleared, so any reset of the typed text is up to
    // onResult.
    onResult(commentsSheetText(text))
}

/** Clears the selected comment, then passes [comment] on. */
private fun commentsSheetSelect(
    selected: androidx.compose.runtime.MutableState<StatusComment?>,
    onSelect: (StatusComment) -> Unit,
    comment: StatusComment,
) {
    // Clearing comes first so that a selection set again inside onSelect survives; reversing the
    // two calls would wipe it.
    setSelectedComment(state = selected, value = null)
    onSelect(comment)
}

/** One comment row; the delete button shows only when [canDelete] is set. */
@Composable
private fun CommentRow(
    comment: StatusComment,
    canDelete: Boolean,
    onDelete: () -> Unit,
) {
    // The transparent container lets the surface behind the rows show through instead of the
    // default list item colour.
    ListItem(
        headlineContent = { Text(comment.author.displayName, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold) },
        supportingContent = { Text(comment.text, style = MaterialTheme.typography.bodyLarge) },
        leadingContent = {
            UserAvatar(
                avatarUrl = comment.author.avatarUrl,
                firstName = comment.author.firstName,
                lastName = comment.author.lastName,
                size = 36.dp,
                seed = comment.author.id,
            )
        },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A comment without createdAt shows no timestamp, but the row and its delete
                // button still render.
                comment.createdAt?.let { Text(HumanDate.chatListStamp(it), style = MaterialTheme.typography.bodySmall) }
                // When canDelete is false, onDelete cannot be triggered from this row.
                if (canDelete) {
                    IconButton(onClick = onDelete) {
                        Icon(Icons.Outlined.Delete, contentDescription = "Удалить комментарий")
                    }
                }
            }
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/** State setters for the caption dialog and the comments sheet. */
private fun setCaptionFirst(value: String, state: androidx.compose.runtime.MutableState<String>) { state.value = value }
private fun setCaptionSecond(value: String, state: androidx.compose.runtime.MutableState<String>) { state.value = value }
private fun setCommentsText(value: String, state: androidx.compose.runtime.MutableState<String>) { state.value = value }
private fun setSelectedComment(value: StatusComment?, state: androidx.compose.runtime.MutableState<StatusComment?>) { state.value = value }
/**
 * Writes intValue rather than value, so the count is stored unboxed.
 */
private fun setCommentsCount(value: Int, state: androidx.compose.runtime.MutableIntState) { state.intValue = value }
