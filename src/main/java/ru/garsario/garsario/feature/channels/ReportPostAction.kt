/*
 * a no-argument callable that builds a report target from its post and hands it to the report view
 * model's start method
 */
package ru.garsario.garsario.feature.channels

import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.ui.ReportViewModel

// starts a report on a post from the channel
internal class ReportPostAction(
    private val reports: ReportViewModel,
    private val post: Post,
) : () -> Unit {

    override fun invoke() {
        // the target is typed as a post and carries the post's id together with its author's id
        // and name
        reports.start(
            ReportTarget(
                type = ReportTargetType.Post,
                id = post.id,
                authorId = post.author.id,
                authorName = post.author.name,
            ),
        )
    }
}
