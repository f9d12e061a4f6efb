package ru.garsario.garsario.feature.statuses.data

// Ответ на лайк — итоговое состояние { liked, likes }.
data class StatusLike(
    val liked: Boolean,
    val likes: Int,
)
