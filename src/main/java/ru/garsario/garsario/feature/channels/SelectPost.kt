/*
 * Callback that adds the post's id to the selected set; a set ignores duplicates, so selecting
 * twice changes nothing.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.feed.data.Post

internal class SelectPost(private val post: Post, private val selectedPosts: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        selectedPosts.value = selectedPosts.value + post.id
    }
}
