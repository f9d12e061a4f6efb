/*
 * Callback that likes the post in channel id only when the channel is known, subscribed and has
 * likes enabled; otherwise it does nothing.
 */
package ru.garsario.garsario.feature.channels

import ru.garsario.garsario.feature.feed.data.Post

internal class LikeAction(private val channel: HeonChannel?, private val vm: ChannelsViewModel, private val id: String, private val post: Post) : () -> Unit {
    override fun invoke() {
        if (channel?.subscribed == true && channel.likesEnabled) vm.like(id, post)
    }
}
