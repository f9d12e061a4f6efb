package ru.garsario.garsario.feature.calls.log

import android.util.Log

import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

import ru.garsario.garsario.core.cache.JsonDiskCache

/**
 * Сервис истории звонков: обёртка над [CallsLogApi] + разбор ответа в [CallsLogPage].
 *
 * Держит бейдж непросмотренных пропущенных (`missedUnseen`): его обновляет свежая первая страница
 * `/calls/history`, а отдельно — запрос `/calls/missed` через [refreshMissed]/[refreshMissedLater].
 */
@Singleton
class CallsLogRepository @Inject constructor(
    private val api: CallsLogApi,
    private val scope: CoroutineScope,
    private val disk: JsonDiskCache = JsonDiskCache.disabled(), // offline/stale-store первой страницы истории
) {
    // Глобальный бейдж непросмотренных пропущенных. Начальное значение 0:
    // свежая первая страница /calls/history подставляет реальное значение,
    // а также loadMissed() по запросу /calls/missed.
    private val _missedUnseen = MutableStateFlow(0)
    val missedUnseen: StateFlow<Int> = _missedUnseen.asStateFlow()

    /**
     * Загружает страницу истории звонков. [before] — курсор продолжения (null — первая страница),
     * [limit] — размер страницы.
     */
    suspend fun history(before: String? = null, limit: Int? = null): CallsLogPage {
        val raw = api.history(before, limit)
        // Parsing runs before the cache write, so a first-page response that fails to parse is
        // never stored on disk.
        val page = CallsLogPage.fromJson(raw)
        // Бейдж и дисковый кэш обновляем только на первой странице (before == null);
        // страница продолжения их не трогает.
        if (before == null) {
            // If the first page has no badge field, the current badge value stays unchanged.
            page.missedUnseen?.let { _missedUnseen.value = it }
            // Кэш холодного старта первой страницы.
            disk.write(DISK_FIRST_PAGE, raw)
        }
        return page
    }

    /**
     * Последняя сохранённая ПЕРВАЯ страница истории с диска — для offline/stale-показа экрана.
     * null, если кэша нет или он битый.
     */
    suspend fun savedFirstPage(): CallsLogPage? {
        val raw = disk.readObject(DISK_FIRST_PAGE) ?: return null
        // A corrupt cache entry yields null instead of an exception.
        return runCatching { CallsLogPage.fromJson(raw) }.getOrNull()
    }

    /** Счётчик непросмотренных пропущенных (`/calls/missed`); 0, если поля нет или оно не число. */
    suspend fun missed(): Int {
        val raw = api.missed()
        val missedUnseen = raw["missedUnseen"]
        // Going through double accepts both 3 and 3.0 as 3, and 2.7 becomes 2. A missing field or
        // one that is not a number gives 0.
        return ((missedUnseen as? JsonPrimitive)?.doubleOrNull)?.toInt() ?: 0
    }

    /** Одноразовый пересчёт бейджа с сервера; при ошибке бейдж сбрасывается в 0. */
    fun refreshMissed() {
        scope.launch { loadMissed() }
    }

    /** Пересчёт бейджа с сервера после паузы [delayMs]. */
    fun refreshMissedLater(delayMs: Long = MISSED_REFRESH_DELAY_MS) {
        scope.launch {
            // If the scope is cancelled during the pause, the request is never sent.
            delay(delayMs)
            loadMissed()
        }
    }

    private suspend fun loadMissed() {
        // Сбой (сеть/5xx) не пробрасываем выше: выставляем 0 и логируем лишь тип сбоя.
        _missedUnseen.value = try {
            missed()
        } catch (e: CancellationException) {
            // Cancellation must be rethrown before the generic Exception catch, which would
            // otherwise swallow it. Without it, a cancelled scope would set the badge to 0 and the
            // coroutine would keep running.
            throw e
        } catch (e: Exception) {
            Log.i(TAG, "счётчик пропущенных не загрузился: ${e.javaClass.simpleName}")
            0
        }
    }

    private companion object {
        // Ключ дискового кэша первой страницы истории.
        const val DISK_FIRST_PAGE: String = "calls_history"

        const val TAG: String = "XionCallsLog"

        // Пауза по умолчанию перед пересчётом счётчика в refreshMissedLater.
        const val MISSED_REFRESH_DELAY_MS: Long = 3000

    }
}
