package ru.garsario.garsario.core.calls.engine

/**
 * Управление foreground-сервисом звонка.
 */
interface CallServiceControl {
    /** Запустить сервис звонка. */
    fun start(name: String?, video: Boolean, startedAt: Long)
    /** Обновить данные уже запущенного сервиса. */
    fun update(name: String?, video: Boolean, startedAt: Long)
    /** Остановить сервис. */
    fun stop()
    /** Убрать устаревшее состояние сервиса. */
    fun cancelStale()
    /**
     * Начать показ экрана. По умолчанию не поддерживается и возвращает false.
     */
    suspend fun startScreenSharing(): Boolean = false
    /** Остановить показ экрана. */
    fun stopScreenSharing() {}
}
