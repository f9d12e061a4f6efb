/*
 * Backs the profile screen by turning auth and theme state into the current user and dark-mode
 * flag, and by passing the avatar busy flag straight through. Avatar uploads run in viewModelScope
 * and report their outcome as one-off text messages through a buffered channel. Logout runs in the
 * injected app scope, and a flag that is set before launch and cleared in finally blocks repeated
 * calls.
 */
package ru.garsario.garsario.feature.profile.ui

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.profile.data.AvatarUploader
import ru.garsario.garsario.feature.profile.data.uploadErrorReason
import ru.garsario.garsario.feature.shell.HomeTab
import ru.garsario.garsario.feature.shell.HomeTabs
import ru.garsario.garsario.feature.themes.data.ThemeSelector

@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val auth: AuthRepository,
    private val avatars: AvatarUploader,
    private val themeSelector: ThemeSelector,
    private val homeTabs: HomeTabs,
    themes: ThemeController,
    // Скоуп приложения, а не viewModelScope: выход из аккаунта должен
    // доработать, даже если этот VM уже уничтожен.
    private val appScope: CoroutineScope,
) : ViewModel() {

    /**
     * Starts eagerly and is seeded from the current auth state, so value holds the user from
     * construction on, before the UI subscribes.
     */
    val user: StateFlow<UserModel?> =
        auth.state.map { it.user }
            .stateIn(viewModelScope, SharingStarted.Eagerly, auth.state.value.user)

    val isDark: StateFlow<Boolean> =
        themes.palette.map { it.isDark }
            .stateIn(viewModelScope, SharingStarted.Eagerly, themes.palette.value.isDark)

    val avatarBusy: StateFlow<Boolean> = avatars.busy

    /**
     * A buffered channel lets send in the upload coroutine continue when no collector is active.
     * Through receiveAsFlow each message reaches exactly one collector and is not replayed.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    fun captureUri(): Uri = avatars.captureUri()

    // Повторный вызов во время идущей загрузки игнорируется.
    fun uploadAvatar(uri: Uri) {
        if (avatars.busy.value) return
        viewModelScope.launch {
            // Suspends until the upload finishes, then posts either a success message or a failure
            // message that includes the reason from uploadErrorReason.
            avatars.upload(uri).await()
                .onSuccess { _messages.send("Фото профиля обновлено") }
                .onFailure { _messages.send("Не удалось загрузить фото: ${uploadErrorReason(it)}") }
        }
    }

    fun toggleTheme() {
        themeSelector.toggleLightDark()
    }

    fun selectSettingsTab() {
        homeTabs.select(HomeTab.Settings)
    }

    // true, пока идёт выход из аккаунта.
    private val _loggingOut = MutableStateFlow(false)
    val loggingOut: StateFlow<Boolean> = _loggingOut.asStateFlow()

    // Повторный вызов во время выхода игнорируется.
    fun logout() {
        if (_loggingOut.value) return
        // Set before launching, so a second tap returns at the guard even if the coroutine has not
        // started yet.
        _loggingOut.value = true
        appScope.launch {
            try {
                auth.logout()
            } finally {
                // Флаг сбрасывается и при ошибке.
                _loggingOut.value = false
            }
        }
    }
}
