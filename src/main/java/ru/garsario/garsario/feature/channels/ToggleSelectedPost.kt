/*
 * Checkbox callback: true adds the post id to the selected set, false removes it, and adding a
 * present id or removing an absent one leaves it unchanged.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.feed.data.Post

internal class ToggleSelectedPost(private val post: Post, private val selectedPosts: MutableState<Set<String>>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selectedPosts.value = if (checked) selectedPosts.value + post.id else selectedPosts.value - post.id
    }
}
