package ru.garsario.garsario.feature.profile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.profile.data.ProfileSettings
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * Базовый VM секции профиля с набором on/off флагов, синхронизируемых
 * на бэкенд через [UsersRepository.updateSettings].
 *
 * Паттерн "optimistic local, persist remote":
 *  - UI сразу видит изменение в [flags] StateFlow.
 *  - Сохранение отправляется сразу после set() с актуальным
 *    снимком всех [section]-флагов; UI не блокируется.
 *  - [saving] сериализует сохранения в одном VM.
 *  - На ошибку сохранения – [flags] откатываются к значению из AuthRepository.
 *
 * [section]/[keys]/[default] задаёт подкласс.
 */
abstract class FlagsSectionViewModel(
    private val auth: AuthRepository,
    private val users: UsersRepository,
    private val section: String,
    private val keys: Collection<String>,
    private val default: Boolean,
) : ViewModel() {

    private val _flags = MutableStateFlow(readFromProfile())
    val flags: StateFlow<Map<String, Boolean>> = _flags.asStateFlow()

    private val _messages = Channel<String>(Channel.BUFFERED)
    /**
     * receiveAsFlow delivers each message to one collector only, once.
     */
    val messages: Flow<String> = _messages.receiveAsFlow()

    private val saving = Mutex()

    fun set(key: String, value: Boolean) {
        // update applies the change atomically, so two quick set() calls never lose each other's
        // key.
        _flags.update { it + (key to value) }
        viewModelScope.launch {
            // Saves run one at a time, so requests for this section never overlap.
            saving.withLock {
                val profile = auth.state.value.user
                // The map is read inside the lock, so each save sends every flag set so far,
                // including ones queued after this call.
                val merged = ProfileSettings.withFlags(
                    profile?.settingsObject,
                    section,
                    _flags.value,
                )
                try {
                    users.updateSettings(merged)
                } catch (e: Exception) {
                    // Откат к состоянию из профиля + показать ошибку.
                    _flags.value = readFromProfile()
                    _messages.send("\u041d\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u043b\u043e\u0441\u044c: ${ApiErrors.message(e)}")
                }
            }
        }
    }

    private fun readFromProfile(): Map<String, Boolean> {
        val profile = auth.state.value.user
        return ProfileSettings.readFlags(
            profile?.settingsObject,
            section,
            keys,
            default,
        )
    }
}
