/*
 * a no-argument callable that records its fixed post in shared compose state
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.feed.data.Post

// remembers the post chosen for deletion
internal class SetDeletingPost(
    private val post: Post,
    private val deleting: MutableState<Post?>,
) : () -> Unit {

    override fun invoke() {
        // replaces any earlier choice, and readers of this state recompose
        deleting.value = post
    }
}
