/*
 * Starts a report for one comment, building a comment-type target from the comment id, the author
 * id and the author name.
 */
package ru.garsario.garsario.feature.feed.ui

import ru.garsario.garsario.feature.feed.data.PostComment
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.ui.ReportViewModel

private class ReportCommentAction(
    private val reportViewModel: ReportViewModel,
    private val comment: PostComment,
) : () -> Unit {
    override fun invoke() {
        reportViewModel.start(
            ReportTarget(
                ReportTargetType.Comment,
                comment.id,
                comment.author.id,
                comment.author.name.takeIf { it.isNotBlank() },
            )
        )
    }
}
