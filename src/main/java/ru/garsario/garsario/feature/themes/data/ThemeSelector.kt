package ru.garsario.garsario.feature.themes.data

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.theme.Appearance
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.core.theme.ThemeMode
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * Логика «выбрать тему» и «сменить свет/тёмн» поверх [ThemeRepository]:
 *  • сохраняет выбор темы на сервере и обновляет пользователя в сессии;
 *  • отправляет на сервер настройки внешнего вида ([Appearance]) и подтягивает их при входе.
 *
 * Фоновая работа идёт в собственном [scope], а не в scope экрана, поэтому уход с экрана её не отменяет.
 */
@Singleton
class ThemeSelector @Inject constructor(
    private val repo: ThemeRepository,
    private val themes: ThemeController,
    private val auth: AuthRepository,
    private val users: UsersRepository,
    private val local: LocalSettings,
    private val scope: CoroutineScope,
) {
    /** Предыдущий push внешнего вида — отменяем при новом вызове. */
    private var appearanceJob: Job? = null

    /**
     * Применяет выбор [group] из [list]. Палитру ставит ([ThemeController.setPair]) сразу; сервер обновляется в
     * фоне через [scope]. Возвращает [Deferred]: `true` — выбор сохранён, `false` — обновление не удалось.
     * Дефолтная тема отправляется как `null` (см. [remember]).
     */
    fun choose(group: ThemeGroup, list: List<AppThemeDto>): Deferred<Boolean> {
        // The palette switches at once, before any network call, so the screen does not wait for
        // the server.
        val pair = ThemePairs.pairFor(group, list)
        themes.setPair(pair)

        // This is read after setPair, so it reflects the palette just set.
        val dark = themes.palette.value.isDark
        // Falls back to the light theme, then the dark one, when the group has no theme for the
        // current mode.
        val shown = group.side(dark) ?: group.light ?: group.dark
        return scope.async {
            // A default theme, or no theme at all, becomes null. remember sends DEFAULT_THEME_ID
            // for it and stores null on the user.
            val raw = if (shown != null && !shown.isDefault) shown.id else null
            remember(raw)
        }
    }

    /**
     * Применяет [a] локально с сохранением и отправляет на сервер в [scope]. Новый вызов отменяет предыдущую
     * отправку, чтобы старый ответ не перезаписал новый выбор.
     */
    fun setAppearance(a: Appearance) {
        themes.setAppearance(a, pending = true)
        // Cancelling first keeps a slower earlier push from finishing after this one.
        appearanceJob?.cancel()
        appearanceJob = scope.launch { push(a) }
    }

    /** Меняет свет/тёмн через тумблер: переворачивает [Appearance.mode] и пушит результат. */
    fun toggleLightDark() {
        val wantDark = !themes.palette.value.isDark
        setAppearance(themes.appearance.value.copy(mode = if (wantDark) ThemeMode.Dark else ThemeMode.Light))
    }

    /**
     * Согласует внешний вид при входе. Если есть неотправленная локальная правка
     * ([LocalSettings.appearancePending]) — оставляем локальные значения и пушим их на сервер. Иначе берём
     * значения из настроек пользователя.
     */
    fun syncAppearanceOnSignIn(user: UserModel?) {
        // Unsent local edits win over the server copy and are pushed instead of being overwritten.
        if (local.appearancePending.value) {
            val current = themes.appearance.value
            appearanceJob?.cancel()
            appearanceJob = scope.launch { push(current) }
            return
        }
        val fromServer = Appearance.fromJson(user?.settingsObject?.get("appearance") as? JsonObject)
        // Server values are applied only when present and different, and with pending = false,
        // unlike the local edit path.
        if (fromServer != null && fromServer != themes.appearance.value) themes.setAppearance(fromServer, pending = false)
    }

    /**
     * Отправляет внешний вид [a] на сервер, добавляя ключ `appearance` к текущим настройкам пользователя (прочие
     * настройки не трогаем). Если после успешной отправки локальный вид всё ещё [a] — снимаем флаг
     * [LocalSettings.appearancePending]. Ошибки (кроме отмены) глотаются, флаг при этом остаётся.
     */
    private suspend fun push(a: Appearance) {
        try {
            val user = auth.state.value.user
            // Map plus replaces only the appearance key and keeps the other settings. With no
            // user, the patch holds only appearance.
            val patch = JsonObject(
                (user?.settingsObject ?: JsonObject(emptyMap())) + ("appearance" to a.toJson()),
            )
            users.updateSettings(patch)
            // The appearance changed meanwhile, so a newer push owns the pending flag and this one
            // leaves it set.
            if (themes.appearance.value != a) return
            local.setAppearancePending(false)
        } catch (ce: CancellationException) {
            // Cancellation must propagate, or the generic catch below would swallow a cancel from
            // setAppearance.
            throw ce
        } catch (_: Exception) { /* флаг остаётся — дошлётся позже */ }
    }

    /**
     * Применяет тему [themeId] на сервере (`null` — дефолтная, [DEFAULT_THEME_ID]), затем обновляет тему у
     * пользователя в сессии. Возвращает `false` при любой ошибке, кроме отмены.
     */
    private suspend fun remember(themeId: String?): Boolean {
        // Separate blocks make the session user change only after the server accepted the theme.
        try {
            repo.apply(themeId ?: DEFAULT_THEME_ID)
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            return false
        }
        try {
            // With no user in the session this is skipped and the call still returns true.
            auth.state.value.user?.let {
                auth.setUser(it.copy(themeId = themeId))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            return false
        }
        return true
    }

    companion object {
        /** Id дефолтной темы. */
        const val DEFAULT_THEME_ID = "default"

        /**
         * Тема для режима [dark]: первая тема с `default`, если её режим совпадает с [dark]; иначе первая тема
         * с нужным [AppThemeDto.isDark], или `null`, если такой нет.
         */
        fun pickForMode(themes: List<AppThemeDto>, dark: Boolean): AppThemeDto? =
            themes.firstOrNull { it.isDefault }?.takeIf { it.isDark == dark } ?: themes.firstOrNull { it.isDark == dark }
    }
}
