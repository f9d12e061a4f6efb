package ru.garsario.garsario.feature.chats.ui.media.cache

/** Состояние текущего сетевого подключения для загрузки медиа. */
data class MediaLink090(
    val wifi: Boolean,
    val cellular: Boolean,
    val metered: Boolean,
    val roaming: Boolean,
)
