/*
 * Backs the theme screen. It keeps a list state of server themes and loads it once at creation. It
 * reloads that list quietly whenever a realtime event whose name starts with "theme:" arrives.
 * Theme pair, palette and appearance come straight from the theme controller, while wallpaper,
 * text scale and autumn values are read from and written to local settings. Choosing a tile goes
 * through the selector, and a failed server save comes back as a one-off message through a
 * buffered channel that the UI collects.
 */
package ru.garsario.garsario.feature.themes.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalTime
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.Appearance
import ru.garsario.garsario.core.theme.AutumnSettings
import ru.garsario.garsario.core.theme.ChatWallpaperMode
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.core.theme.ThemeMode
import ru.garsario.garsario.core.theme.ThemePair
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.settings.ui.TextSizeSteps
import ru.garsario.garsario.feature.themes.data.AppThemeDto
import ru.garsario.garsario.feature.themes.data.ThemeGroup
import ru.garsario.garsario.feature.themes.data.ThemePairs
import ru.garsario.garsario.feature.themes.data.ThemeRepository
import ru.garsario.garsario.feature.themes.data.ThemeSelector

@HiltViewModel
class ThemesViewModel @Inject constructor(
    private val repo: ThemeRepository,
    private val selector: ThemeSelector,
    themes: ThemeController,
    socket: SocketService,
    private val local: LocalSettings,
    appSettings: AppSettingsRepository,
) : ViewModel() {

    /**
     * The screen state for the list: Loading before any data, Loaded with the themes, or Failed
     * with a ready-to-show message.
     */
    sealed interface ListState {
        data object Loading : ListState
        data class Loaded(val themes: List<AppThemeDto>) : ListState {
            /**
             * Groups are computed once, when a Loaded value is built, so each new list gets fresh
             * groups.
             */
            val groups: List<ThemeGroup> = ThemePairs.groups(themes)
        }
        data class Failed(val message: String) : ListState
    }

    private val _list = MutableStateFlow<ListState>(ListState.Loading)
    val list: StateFlow<ListState> = _list.asStateFlow()

    val pair: StateFlow<ThemePair> = themes.pair
    val palette: StateFlow<AppPalette> = themes.palette
    val appearance: StateFlow<Appearance> = themes.appearance

    /**
     * Because the channel is buffered, send suspends only when the buffer is full, and
     * receiveAsFlow hands each message to a single collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages = _messages.receiveAsFlow()

    /**
     * Holds the running load so that a new call can cancel it, which leaves only the latest load
     * writing the list.
     */
    private var loadJob: Job? = null

    val textScale: StateFlow<Double> = local.textScale
    val wallpaper: StateFlow<ChatWallpaperMode> = local.chatWallpaper
    val wallpaperMotion: StateFlow<Boolean> = local.wallpaperMotion
    val wallpaperStrength: StateFlow<Int> = local.wallpaperStrength
    val autumnSettings: StateFlow<AutumnSettings> = local.autumnSettings

    /**
     * URL heritage-картинки из серверных настроек приложения.
     * Не зависит от того, есть сервер-тема сейчас или нет — read-only для
     * превью подложки ("Наследие").
     */
    val heritageUrl: StateFlow<String?> = appSettings.state
        .map { it.heritageImageUrl }
        .stateIn(viewModelScope, SharingStarted.Eagerly, appSettings.state.value.heritageImageUrl)

    /**
     * The socket collector lives as long as viewModelScope and quietly reloads on every theme:*
     * event.
     */
    init {
        load()
        viewModelScope.launch {
            socket.events.collect { ev ->
                if (ev.name.startsWith("theme:")) load(quiet = true)
            }
        }
    }

    /**
     * A call first fills the list from saved themes if nothing is loaded yet. It then shows
     * Loading, unless the call is quiet or a list is already loaded, and then fetches. For
     * example, a first open with three saved themes shows them at once, and if the network then
     * fails those three stay on screen instead of Failed.
     */
    fun load(quiet: Boolean = false) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Прогрев списка из сохранённых тем, чтобы карточки тем не мигали
            // пустым экраном, пока идёт сетевой запрос.
            if (_list.value !is ListState.Loaded) {
                // Errors from saved() are swallowed, and an empty saved list leaves the state
                // unchanged.
                runCatching { repo.saved() }.getOrNull()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { _list.value = ListState.Loaded(it) }
            }
            // quiet (перезагрузка по realtime-событию theme:*) не должен
            // показывать полноэкранный спиннер, пока список уже на экране —
            // фоновый повторный fetch тихий.
            if (!quiet && _list.value !is ListState.Loaded) _list.value = ListState.Loading
            _list.value = try {
                ListState.Loaded(repo.list())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A fetch error keeps any list already shown, including one filled from saved
                // themes. Failed appears only when nothing was loaded.
                if (_list.value is ListState.Loaded) return@launch
                ListState.Failed("Ошибка: " + ApiErrors.message(e))
            }
        }
    }

    /** Плитка выбрана → применить пару + записать выбор на сервер. */
    fun choose(group: ThemeGroup) {
        // Does nothing until the themes are loaded.
        val themes = (_list.value as? ListState.Loaded)?.themes ?: return
        // The selector applies the pair right away and returns a result that is awaited below.
        // When the awaited value is false, the user gets a message saying the theme was applied
        // but not saved.
        val saved = selector.choose(group, themes)
        viewModelScope.launch {
            if (!saved.await()) {
                _messages.send("Тема применена, но не сохранилась — проверьте интернет")
            }
        }
    }

    /**
     * Each setter launches its write in viewModelScope, so callers don't suspend.
     */
    fun setWallpaper(mode: ChatWallpaperMode) {
        viewModelScope.launch { local.setChatWallpaper(mode) }
    }

    fun setWallpaperMotion(enabled: Boolean) {
        viewModelScope.launch { local.setWallpaperMotion(enabled) }
    }

    fun setWallpaperStrength(value: Int) {
        viewModelScope.launch { local.setWallpaperStrength(value) }
    }

    fun setAutumnDensity(value: Int) {
        viewModelScope.launch { local.setAutumnDensity(value) }
    }

    fun setAutumnSpeed(value: Int) {
        viewModelScope.launch { local.setAutumnSpeed(value) }
    }

    fun setAutumnLightening(value: Int) {
        viewModelScope.launch { local.setAutumnLightening(value) }
    }

    fun setTextScaleIndex(index: Int) {
        // The slider index is turned into a scale through TextSizeSteps before it is stored.
        viewModelScope.launch { local.setTextScale(TextSizeSteps.scaleAt(index)) }
    }

    // ─── Редактор внешности ───────────────
    fun setMode(mode: ThemeMode) { selector.setAppearance(appearance.value.copy(mode = mode)) }
    /**
     * Setting either end of the dark period also switches the mode to Schedule and keeps the other
     * end from the current appearance.
     */
    fun setDarkFrom(t: LocalTime) { selector.setAppearance(appearance.value.copy(mode = ThemeMode.Schedule, from = t)) }
    fun setDarkTo(t: LocalTime) { selector.setAppearance(appearance.value.copy(mode = ThemeMode.Schedule, to = t)) }
}
