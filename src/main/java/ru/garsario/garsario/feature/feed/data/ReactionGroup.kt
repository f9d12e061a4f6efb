package ru.garsario.garsario.feature.feed.data

/** Одна группа отзывов под постом или комментарием: тип (эмодзи-ключ) и сколько раз его поставили. */
data class ReactionGroup(val type: String, val count: Int)
