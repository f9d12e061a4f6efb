package ru.garsario.garsario.core.theme

import android.app.UiModeManager
import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDateTime
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.storage.LocalSettings

/**
 * Машина выбора палитры: какая пара, какой режим выбора, светлая или тёмная палитра из пары.
 */
@Singleton
class ThemeController @Inject constructor(
    @ApplicationContext private val context: Context,
    private val settings: LocalSettings,
    private val scope: CoroutineScope,
) {
    private val _pair = MutableStateFlow(ThemePair.Default)
    val pair: StateFlow<ThemePair> = _pair.asStateFlow()

    private val _appearance = MutableStateFlow(Appearance())
    val appearance: StateFlow<Appearance> = _appearance.asStateFlow()

    /** Готовая палитра. Стартовое значение — светлая по умолчанию; корректируется в [restoreSaved]. */
    private val _palette = MutableStateFlow(AppPalette.lightDefault)
    val palette: StateFlow<AppPalette> = _palette.asStateFlow()

    /**
     * This is read once at construction and afterwards kept current by the configuration callback
     * and refresh.
     */
    private val systemDark = MutableStateFlow(isNight(context.resources.getConfiguration()))

    /** Вручную ли менял режим темы — чтобы не перезаписывать его подсказкой [suggestModeFromTheme]. */
    @Volatile private var appearanceChosen = false

    /** Последний применённый ночной режим приложения. */
    @Volatile private var lastNightOverride: Int? = null

    init {
        // Реагируем на смену системной темы в этом процессе.
        context.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                systemDark.value = isNight(newConfig)
                recompute()
            }
            @Deprecated("Deprecated in Java")
            override fun onLowMemory() {}
        })

        // «По расписанию» требует пересчёта на границе: спим до следующей границы и пересчитываемся.
        // Если _appearance сменился (рестарт collectLatest-блока) — ожидание прерывается.
        scope.launch {
            // collectLatest cancels this endless loop whenever the appearance changes, and any
            // mode other than Schedule returns at once, so no timer runs.
            _appearance.collectLatest { a ->
                if (a.mode != ThemeMode.Schedule) return@collectLatest
                while (true) {
                    val now = LocalDateTime.now()
                    val next = DarkSchedule.nextChange(now, a.from, a.to)
                    // The extra second lands the recompute just past the boundary instead of on
                    // it; for a boundary 90 s away the wait is 91 000 ms.
                    val waitMs = java.time.Duration.between(now, next).toMillis() + 1_000L
                    delay(waitMs)
                    recompute()
                }
            }
        }
    }

    /** Восстанавливает пару, режим и палитру из сохранённых настроек. */
    suspend fun restoreSaved() {
        // This must come before the reads below, which take the current settings values.
        settings.awaitLoaded()
        val cached = settings.lastPaletteJson.value?.parse()?.let { AppPalette.fromJson(it) }
        val savedPair = settings.themePairJson.value?.parse()?.let { ThemePair.fromJson(it) }
            ?: cached?.let { ThemePair.single(it) }
        savedPair?.let { _pair.value = it }

        val savedAppearance = settings.appearanceJson.value?.parse()?.let { Appearance.fromJson(it) }
        if (savedAppearance != null) {
            // A stored mode counts as the user's choice, so suggestModeFromTheme can no longer
            // replace it.
            appearanceChosen = true
            _appearance.value = savedAppearance
        } else {
            // Режим ещё не сохранён: если кэшированная палитра тёмная, стартуем в тёмном режиме,
            // не помечая его выбранным — подсказка [suggestModeFromTheme] его ещё может сменить.
            if (cached?.isDark == true) _appearance.value = Appearance(mode = ThemeMode.Dark)
        }
        recompute()
    }

    /** Принудительный пересчёт: перечитывает системную тему и обновляет палитру. */
    fun refresh() {
        systemDark.value = isNight(context.resources.getConfiguration())
        recompute()
    }

    /** Пользователь выбрал пару; применяется сразу и сохраняется в настройках. */
    fun setPair(p: ThemePair) {
        // State changes first so recompute sees the new pair; the settings write runs later on
        // scope and does not block.
        _pair.value = p
        recompute()
        scope.launch { settings.setThemePairJson(p.toJson().toString()) }
    }

    /** Выбор режима: применяется сразу и сохраняется в настройках вместе с флагом [pending]. */
    fun setAppearance(a: Appearance, pending: Boolean) {
        appearanceChosen = true
        _appearance.value = a
        recompute()
        scope.launch {
            settings.setAppearance(a.toJson().toString(), pending = pending)
        }
    }

    /** Подсказка режима по теме — только пока пользователь сам не выбрал режим. */
    fun suggestModeFromTheme(dark: Boolean) {
        if (appearanceChosen) return
        // A suggestion is saved with pending = false and sets appearanceChosen, so only the first
        // call can take effect.
        setAppearance(Appearance(mode = if (dark) ThemeMode.Dark else ThemeMode.System), pending = false)
    }

    /** Пересчитать палитру по текущим паре/режиму/системной теме и проставить ночной режим приложения. */
    internal fun recompute() {
        val a = _appearance.value
        val night = a.isDark(systemDark.value, LocalDateTime.now().toLocalTime())

        val base = _pair.value.pick(night)
        val refreshed = base.refreshedEmeraldSkin()
        // Кэш палитры пишем только если она реально изменилась — чтобы не писать на диск лишний раз.
        if (refreshed != _palette.value) {
            _palette.value = refreshed
            scope.launch { settings.setLastPaletteJson(refreshed.toJson().toString()) }
        }

        applyNightOverride(a.mode, night)
    }

    /** Ставит ночной режим приложения под вычисленный режим (с Android 12). */
    private fun applyNightOverride(mode: ThemeMode, night: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val desired = when {
            // In System mode the OS decides, so the computed night flag is ignored here.
            mode == ThemeMode.System -> UiModeManager.MODE_NIGHT_AUTO
            night -> UiModeManager.MODE_NIGHT_YES
            else -> UiModeManager.MODE_NIGHT_NO
        }
        // Вызываем только при реальном изменении режима.
        if (desired == lastNightOverride) return
        // This is recorded before the call, so a failed call is not retried until the desired mode
        // changes.
        lastNightOverride = desired
        // Сбой применения ночного режима не критичен — игнорируем.
        @Suppress("TooGenericExceptionCaught")
        runCatching {
            context.getSystemService(UiModeManager::class.java)
                ?.setApplicationNightMode(desired)
        }
    }

    /**
     * Malformed JSON yields null, so a corrupted setting is treated as never saved.
     */
    private fun String.parse(): JsonObject? = runCatching { xionJson.parseToJsonElement(this).jsonObject }.getOrNull()

    private fun isNight(c: Configuration): Boolean =
        (c.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}
