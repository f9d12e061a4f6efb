package ru.garsario.garsario.core.update

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import kotlinx.coroutines.flow.StateFlow

/**
 * Контракт in-app-обновления (flexible) через магазин приложений.
 * Наружу отдаются только `state` (что UI рисовать) и операции
 * `check`/`startFlexible`/`onFlowResult`/`completeUpdate`.
 */
interface StoreUpdater {
    /** Наблюдаемое состояние баннера in-app-обновления. */
    val state: StateFlow<StoreUpdateState>

    /** Проверить наличие обновления. */
    suspend fun check(): StoreCheck

    /**
     * Запустить гибкое обновление через launcher Activity.
     *
     * @return `true` если flow стартовал.
     */
    fun startFlexible(launcher: ActivityResultLauncher<IntentSenderRequest>): Boolean

    /** Вызывается после возврата launcher'а с решением пользователя. */
    fun onFlowResult(accepted: Boolean)

    /** Завершить скачанное — перезапустить приложение. Вызывается из action-bar `Перезапустить`. */
    fun completeUpdate()
}
