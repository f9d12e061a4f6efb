package ru.garsario.garsario.feature.channels

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.feature.feed.data.Post

/** Реакция (или её снятие) с экрана канала, затем обновление канала. */
internal suspend fun ChannelsViewModel.react(
    post: Post,
    type: String,
    id: String
) {
    // Picking the current reaction again removes it; any other type goes to react.
    if (post.myReaction == type) feed.unreact(post.id) else feed.react(post.id, buildJsonObject { put("type", type) })
    refresh(id)
}
