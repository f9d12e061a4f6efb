/*
 * Renders one comment of a lazy list and routes its actions into state owned by the caller. The
 * checkbox adds or removes this comment's id in the shared selection set, the context callback
 * stores this row's anchor and comment, reactions go to the comments view model, and reporting
 * goes to the report view model.
 */
package ru.garsario.garsario.feature.feed.ui

import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import ru.garsario.garsario.feature.feed.data.PostComment
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.ui.motion.FloatingContextAnchor103
import ru.garsario.garsario.ui.motion.motionItem
import ru.garsario.garsario.ui.motion.rememberFloatingContextAnchor103

/**
 * One entry of the comments list: an optional selection checkbox (shown while
 * comments are being selected) followed by the comment row itself.
 */
@Composable
internal fun LazyItemScope.CommentListItem(
    comment: PostComment,
    reloading: Boolean,
    comments: List<PostComment>,
    vm: CommentsViewModel,
    reportVm: ReportViewModel,
    selectedComments: MutableState<Set<String>>,
    selectedAnchor: MutableState<FloatingContextAnchor103?>,
    selected: MutableState<PostComment?>
) {
    // Remembered per item, so the same anchor is both attached to the row through its modifier and
    // handed to selectedAnchor.
    val anchor = rememberFloatingContextAnchor103()

    Column(motionItem(enabled = !reloading)) {
        // An empty set means selection mode is off, so unchecking the last comment removes the
        // checkboxes from every item.
        if (selectedComments.value.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = selectedComments.value.contains(comment.id),
                    onCheckedChange = { checked ->
                        selectedComments.value =
                            if (checked) selectedComments.value + comment.id
                            else selectedComments.value - comment.id
                    }
                )
                Text("Выбрать комментарий")
            }
        }

        // Null for a top-level comment or when the parent is not in the loaded list.
        val replyTo = comments.firstOrNull { it.id == comment.parentId }
        val isHighlighted = comment.id == vm.highlightCommentId

        // Own comments cannot be reported
        val onReport: (() -> Unit)? =
            if (comment.author.id != reportVm.myId) {
                { reportVm.start(ReportTarget(ReportTargetType.Comment, comment.id, comment.author.id, comment.author.name.takeIf { it.isNotBlank() })) }
            } else {
                // The author matches reportVm.myId, so no report callback is passed.
                null
            }

        CommentRow(
            comment,
            onReport,
            {
                // Anchor and comment are written together, so the consumer gets this row's
                // position along with the comment it belongs to.
                selectedAnchor.value = anchor
                selected.value = comment
            },
            replyTo,
            { reaction -> vm.reactComment(comment, reaction) },
            isHighlighted,
            anchor.modifier
        )
    }
}
