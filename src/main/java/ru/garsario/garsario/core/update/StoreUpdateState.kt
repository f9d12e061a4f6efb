package ru.garsario.garsario.core.update

/** Снимок состояния in-app-update для UI баннеров экрана. */
data class StoreUpdateState(
    /** Доступно гибкое обновление. */
    val available: Boolean = false,
    /** Возраст доступной версии в днях. */
    val stalenessDays: Int? = null,
    /** Загрузка идёт прямо сейчас — для прогресс-индикатора. */
    val downloading: Boolean = false,
    /** Загрузка завершена, ждём перезапуска — для CTA «Перезапустить». */
    val downloaded: Boolean = false,
)
