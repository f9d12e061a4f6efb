package ru.garsario.garsario.feature.settings.data

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.config.AppConfig

/**
 * Хранит публичные настройки приложения. `heritageImageUrl` сразу прогоняется через
 * [AppConfig.mediaUrl], так что потребители получают уже готовый URL.
 */
@Singleton
class AppSettingsRepository @Inject constructor(
    private val api: SettingsApi,
    private val scope: CoroutineScope,
    private val disk: JsonDiskCache = JsonDiskCache.disabled(),
) {
    // Как только пришли серверные настройки, кэш с диска больше не применяется.
    @Volatile private var fromServer = false

    private val _state = MutableStateFlow(AppSettings())
    val state: StateFlow<AppSettings> = _state.asStateFlow()

    /** GET `/settings/public` с диск-кэшем: сначала кэш, затем сервер. */
    fun load() {
        scope.launch {
            if (!fromServer) {
                val cached = disk.readPublic(DISK_KEY) as? JsonObject
                // Checked again after the disk read: a server response from an earlier load() may
                // have arrived meanwhile, and the stale cache must not replace it.
                if (cached != null && !fromServer) _state.value = parse(cached)
            }

            try {
                val res = api.public()
                // Set before the state is published, so a concurrent load() skips its cache read.
                fromServer = true
                _state.value = parse(res)
                // The cache is written only after the state update. A failed write is swallowed by
                // the catch below, and the new state stays.
                disk.writePublic(DISK_KEY, res)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not swallowed by the generic catch.
                throw e
            } catch (e: Exception) {
                // Ошибка загрузки игнорируется: остаётся текущее состояние.
            }
        }
    }

    /**
     * Missing or non-numeric fields fall back to 5 seconds and 24 hours.
     */
    private fun parse(res: JsonObject) = AppSettings(
        heritageImageUrl = AppConfig.mediaUrl(res.str("heritageImageUrl")),
        statusPhotoSeconds = res.int("statusPhotoSeconds") ?: 5,
        statusTtlHours = res.int("statusTtlHours") ?: 24,
    )

    /** Прогоняет heritage через [AppConfig.mediaUrl]. */
    fun applyHeritage(relativeOrAbsolute: String?) {
        _state.update { it.copy(heritageImageUrl = AppConfig.mediaUrl(relativeOrAbsolute)) }
    }

    /** Обновляет только локальное состояние, без записи в кэш. */
    fun applyStatusPhotoSeconds(seconds: Int) {
        _state.update { it.copy(statusPhotoSeconds = seconds) }
    }

    /** Обновляет только локальное состояние, без записи в кэш. */
    fun applyStatusTtlHours(hours: Int) {
        _state.update { it.copy(statusTtlHours = hours) }
    }

    /** Сохраняет на сервере; в состояние идёт значение из ответа, иначе запрошенное. */
    suspend fun saveStatusTtlHours(hours: Int) {
        // Network errors reach the caller, and the state stays unchanged.
        val res = api.setStatusTtlHours(buildJsonObject { put("hours", hours) })
        _state.update { it.copy(statusTtlHours = res.int("hours") ?: hours) }
    }

    /** Сохраняет на сервере; в состояние идёт значение из ответа, иначе запрошенное. */
    suspend fun saveStatusPhotoSeconds(seconds: Int) {
        val res = api.setStatusPhotoSeconds(buildJsonObject { put("seconds", seconds) })
        _state.update { it.copy(statusPhotoSeconds = res.int("seconds") ?: seconds) }
    }

    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonObject.int(key: String): Int? {
        val p = this[key] as? JsonPrimitive ?: return null
        // Accepts numeric strings and fractional numbers, truncating them: "7.9" gives 7. JSON
        // null and non-numeric values give null.
        return p.intOrNull ?: p.content.toDoubleOrNull()?.toInt()
    }

    private companion object {
        const val DISK_KEY = "settings_public"
    }
}
