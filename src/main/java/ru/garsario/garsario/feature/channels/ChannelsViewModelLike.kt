package ru.garsario.garsario.feature.channels

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.feature.feed.data.Post

/** Лайк (или его снятие) с экрана канала, затем обновление канала. */
internal suspend fun ChannelsViewModel.like(
    post: Post,
    id: String
) {
    // Toggles on post.liked; if the call throws, the channel is not refreshed.
    if (post.liked) feed.unreact(post.id) else feed.react(post.id, buildJsonObject { put("type", "like") })
    refresh(id)
}
