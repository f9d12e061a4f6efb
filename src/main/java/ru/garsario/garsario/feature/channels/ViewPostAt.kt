package ru.garsario.garsario.feature.channels

import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.feed.data.Post

// remembers which post and media index is being viewed
internal class ViewPostAt(
    private val post: Post,
    private val viewing: MutableState<Pair<Post, Int>?>,
) : (Int) -> Unit {

    /**
     * Replaces any earlier pair; the index is stored without checking it against the post's media.
     */
    override fun invoke(i: Int) {
        viewing.value = post to i
    }
}
