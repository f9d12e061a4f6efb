package ru.garsario.garsario.feature.statuses.media

/** Загрузчик медиа; результат применяется через [load]'s commit, который сообщает, принято ли изменение. */
interface StatusMediaLoader114 {
    /**
     * A false result from commit means the update was not applied.
     */
    suspend fun load(
        owner: StatusMediaOwner114,
        request: StatusMediaRequest114,
        commit: (() -> Unit) -> Boolean,
    )
}
