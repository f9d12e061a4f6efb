package ru.garsario.garsario.feature.channels

import androidx.navigation.NavHostController
import ru.garsario.garsario.app.nav.CommentsRoute
import ru.garsario.garsario.feature.feed.data.Post

// opens comments for a post в channel feed
internal class OpenCommentsAction(
    private val nav: NavHostController,
    private val post: Post,
    private val channel: HeonChannel?,
) : () -> Unit {

    /**
     * A null channel yields allowComments false, so the comments screen opens without commenting
     * even when the post is shown.
     */
    override fun invoke() {
        // commenting is allowed only for subscribers of a channel
        // with comments enabled
        nav.navigate(
            CommentsRoute(
                postId = post.id,
                canComment = channel?.subscribed == true &&
                    channel.commentsEnabled,
            ),
        )
    }
}
