/*
 * Hands the screen read-only flows taken straight from local storage and the settings repository,
 * adding no state or logic of its own, so each value is whatever those sources emit.
 */
package ru.garsario.garsario.ui.wallpaper

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.theme.AutumnSettings
import ru.garsario.garsario.core.theme.ChatWallpaperMode
import ru.garsario.garsario.feature.settings.data.AppSettings
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository

/**
 * Exposes the persisted chat wallpaper settings and the live app settings.
 */
@HiltViewModel
class ChatWallpaperViewModel @Inject constructor(
    local: LocalSettings,
    settings: AppSettingsRepository,
) : ViewModel() {
    /**
     * Each property is read once at construction and then keeps the flow that its source returned
     * at that time.
     */
    val mode: StateFlow<ChatWallpaperMode> = local.chatWallpaper
    val motion: StateFlow<Boolean> = local.wallpaperMotion
    val strength: StateFlow<Int> = local.wallpaperStrength
    val autumnSettings: StateFlow<AutumnSettings> = local.autumnSettings
    /**
     * The live app settings come from the repository's state flow rather than from local storage.
     */
    val appSettings: StateFlow<AppSettings> = settings.state
}
