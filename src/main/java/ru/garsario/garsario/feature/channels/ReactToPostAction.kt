package ru.garsario.garsario.feature.channels

import ru.garsario.garsario.feature.feed.data.Post

// reacts to a post from inside the channel feed
internal class ReactToPostAction(
    private val vm: ChannelsViewModel,
    private val id: String,
    private val post: Post,
) : (String) -> Unit {

    /**
     * Passes the reaction string on unchanged, together with the stored id and post.
     */
    override fun invoke(it: String) {
        vm.react(id, post, it)
    }
}
