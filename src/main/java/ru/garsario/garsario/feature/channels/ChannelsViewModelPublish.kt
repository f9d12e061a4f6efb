package ru.garsario.garsario.feature.channels

import android.net.Uri
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Новый пост в канале: загрузка вложений, публикация и обновление канала. */
internal suspend fun ChannelsViewModel.publish(
    uris: List<Uri>,
    id: String,
    text: String,
    done: () -> Unit
) {
    // загружаются не больше 10 вложений
    val media = uris.take(10).map { upload(it) }
    api.publish(
        id,
        buildJsonObject {
            put("text", text.trim())
            // With no uploads the key is left out instead of being sent as an empty array.
            if (media.isNotEmpty()) put("media", JsonArray(media))
        }
    )
    refresh(id)
    // Runs only after publishing and refreshing both succeed.
    done()
}
