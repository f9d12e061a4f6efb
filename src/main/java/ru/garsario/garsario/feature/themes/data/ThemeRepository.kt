package ru.garsario.garsario.feature.themes.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.feature.auth.data.UserModel

import javax.inject.Inject
import javax.inject.Singleton

/** ключ дискового кеша списка палитр */
private const val DISK_KEY = "themes_list"

/**
 * Каталог тем с `/api/themes`, дисковый кеш последнего списка и
 * восстановление темы пользователя в [ThemeController].
 */
@Singleton
class ThemeRepository @Inject constructor(
    private val api: ThemesApi,
    private val themes: ThemeController,
    private val disk: JsonDiskCache,
) {
    /** Каталог пресетов с сервера; успешный список сохраняем на диск. */
    suspend fun list(): List<AppThemeDto> {
        // If this throws, nothing is written, so the disk keeps the last successful list.
        val remote = api.list()
        // A failed cache write is ignored so the fetched list is still returned.
        runCatching {
            disk.write(
                DISK_KEY,
                xionJson.encodeToJsonElement(
                    ListSerializer(AppThemeDto.serializer()), remote),
            )
        }
        return remote
    }

    /** Дисковый кеш прошлого успешного листинга; null, если его нет
     *  или он не разбирается. */
    suspend fun saved(): List<AppThemeDto>? =
        disk.read(DISK_KEY)?.let {
            // A stored list that no longer decodes yields null instead of throwing.
            runCatching {
                xionJson.decodeFromJsonElement(ListSerializer(AppThemeDto.serializer()), it)
            }.getOrNull()
        }

    /** Тема пользователя, иначе тема по умолчанию, иначе первая в каталоге;
     *  её пара уходит в [ThemeController]. Ошибка загрузки каталога — тихий выход. */
    suspend fun restoreUserTheme(user: UserModel?) {
        // On any load error the current theme stays as it is.
        val catalog = try { list() } catch (e: Exception) { return }
        // Guards `first()` below, which throws on an empty list.
        if (catalog.isEmpty()) return
        val pick = catalog.firstOrNull { it.id == user?.themeId }
            ?: catalog.firstOrNull { it.isDefault }
            ?: catalog.first()
        // With no group for the pick, neither the pair nor the mode changes.
        val group = ThemePairs.groupOf(catalog, pick.id) ?: return
        themes.setPair(ThemePairs.pairFor(group, catalog))
        // The mode hint follows the picked preset itself, not the other member of its pair.
        themes.suggestModeFromTheme(pick.isDark)
    }

    /** Применить тему по id. */
    suspend fun apply(themeId: String) {
        api.apply(themeId)
    }

    /** Новая тема из JSON-палитры. */
    suspend fun create(name: String, palette: JsonObject, isDefault: Boolean = false): AppThemeDto =
        api.create(buildJsonObject {
            put("name", name)
            put("palette", palette)
            put("isDefault", isDefault)
        })

    /** Выбор темы пользователем — см. `ThemesApi.setDefault`. */
    suspend fun setDefault(id: String) {
        api.setDefault(id)
    }
}
