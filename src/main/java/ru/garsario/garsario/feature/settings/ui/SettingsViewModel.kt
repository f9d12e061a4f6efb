package ru.garsario.garsario.feature.settings.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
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
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.storage.AudioRoutePref
import ru.garsario.garsario.core.storage.CallReturnStyle
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.storage.MediaAutoDownloadSettings090
import ru.garsario.garsario.core.storage.MediaKind090
import ru.garsario.garsario.core.storage.MediaNetwork090
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.core.update.UpdateCheckResult
import ru.garsario.garsario.core.update.UpdateService
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.safety.data.LegalUrls
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.settings.data.AppSettings
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.themes.ui.appearanceShortLabel

/** Экран «Настройки»: профиль, внешний вид, медиа, статусы, обновления, выход. */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val auth: AuthRepository,
    private val local: LocalSettings,
    private val appSettings: AppSettingsRepository,
    private val chats: ChatListRepository,
    badge: SettingsBadge,
    private val updates: UpdateService,
    themes: ThemeController,
    private val safety: SafetyRepository,
    /** Скоуп приложения, переживающий экран — в нём выполняется выход. */
    private val appScope: CoroutineScope,
) : ViewModel() {
    /** Публичные ссылки юридических документов. */
    val legalUrls: StateFlow<LegalUrls> = safety.legalUrls

    /** Куда возвращаться при входящем звонке, когда приложение не на экране. */
    val callReturnStyle: StateFlow<CallReturnStyle> = local.callReturnStyle

    /** Правила автозагрузки медиа. */
    val mediaAutoDownload: StateFlow<MediaAutoDownloadSettings090> = local.mediaAutoDownload

    /** Поддерживает ли сервер жалобы: от этого зависит показ пункта. */
    val reportsSupported: StateFlow<Boolean> = safety.adminReportsSupported

    /**
     * The seed is the current auth state, so subscribers get the right user at once instead of a
     * transient null.
     */
    val user: StateFlow<UserModel?> = auth.state.map { it.user }
        .stateIn(viewModelScope, SharingStarted.Eagerly, auth.state.value.user)

    /** Короткая пометка текущего оформления для строки «Внешний вид». */
    val appearanceShort: StateFlow<String> = themes.appearance
        .map { appearanceShortLabel(it) }
        .stateIn(
            viewModelScope, SharingStarted.Eagerly,
            appearanceShortLabel(themes.appearance.value),
        )

    /** Локальные предпочтения: масштаб текста и слабая сеть. */
    val textScale: StateFlow<Double> = local.textScale
    val weakNet: StateFlow<Boolean> = local.weakNetMode
    /** Куда по умолчанию идёт аудио. */
    val audioRoute: StateFlow<AudioRoutePref> = local.audioRoutePref
    /** За какой срок считать грядущее событие в чате «скоро», дни. */
    val eventBadgeDays: StateFlow<Int> = local.eventBadgeDays
    /** Настройки продукта с сервера. */
    val shared: StateFlow<AppSettings> = appSettings.state

    /** Счётчики-плашки рядом с разделами настроек. */
    val badges: StateFlow<SettingsBadgeParts> = badge.parts

    /** Сообщения для снэкбара. */
    private val _messages = Channel<String>(Channel.BUFFERED)
    /**
     * receiveAsFlow delivers each message to only one collector, and there is no replay. Messages
     * sent while nothing collects wait in the buffer until the next collector.
     */
    val messages: Flow<String> = _messages.receiveAsFlow()

    /** Короткая версия для строки настроек. */
    val versionShort: String = "1.31.0"

    /** Полная строка версии для карточки профиля. */
    val versionLabel: String = "Версия 1.31.0 (283)"

    /**
     * Задать правило автозагрузки для сети: одна запись в локальные настройки на изменение,
     * промах записи показывается сообщением.
     */
    fun setMediaAutoDownloadEnabled(network: MediaNetwork090, enabled: Boolean) {
        saveMediaSetting090 { local.setMediaAutoDownloadEnabled(network, enabled) }
    }

    fun setMediaAutoDownloadKind(network: MediaNetwork090, kind: MediaKind090, allowed: Boolean) {
        saveMediaSetting090 { local.setMediaAutoDownloadKind(network, kind, allowed) }
    }

    /**
     * The limit is given in bytes.
     */
    fun setMediaAutoDownloadLimit(network: MediaNetwork090, maxBytes: Long) {
        saveMediaSetting090 { local.setMediaAutoDownloadLimit(network, maxBytes) }
    }

    /**
     * Writes run in viewModelScope. Cancellation is rethrown so that leaving the screen does not
     * show a false "save failed" message. Any other exception becomes one snackbar message.
     */
    private fun saveMediaSetting090(write: suspend () -> Unit) {
        viewModelScope.launch {
            try { write() }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { _messages.send("Не удалось сохранить настройки загрузки") }
        }
    }

    /** Сохранить, куда возвращаться при входящем звонке, когда приложение не на экране. */
    fun setCallReturnStyle(style: CallReturnStyle) {
        viewModelScope.launch { local.setCallReturnStyle(style) }
    }

    /** Экран стал видимым: администратору обновляем открытые жалобы. */
    fun onShown() {
        // Non-admins and a signed-out state (user == null) skip the refresh.
        if (auth.state.value.user?.isAdmin == true) safety.refreshOpenReports()
    }

    /**
     * Маршрут в чат «Предложения»: ищется в списке чатов по системному ключу `suggestions`.
     * Вернёт `null` с сообщением, если такого чата нет.
     */
    fun suggestionsRoute(): ChatRoute? {
        // This reads a snapshot of the current chat list. If the list has not loaded yet, the user
        // gets the "unavailable" message even if the chat exists.
        val summary = chats.current.value.firstOrNull { it.systemKey == "suggestions" }
        if (summary == null) {
            // The function does not suspend, so trySend is used. With a BUFFERED channel it only
            // drops the message when the buffer is full.
            _messages.trySend("Чат предложений пока недоступен")
            return null
        }
        // A chat without a title falls back to the fixed label.
        return ChatRoute(
            chatId = summary.id,
            title = summary.title ?: "Предложения",
            systemKey = "suggestions",
            type = summary.type,
            avatarUrl = summary.avatarUrl,
        )
    }

    /** Шаг величины текста (см. [TextSizeSteps]): локально, без сервера. */
    fun setTextScaleIndex(index: Int) {
        // The index is turned into a scale factor here, so the scale is what gets stored, not the
        // index.
        viewModelScope.launch { local.setTextScale(TextSizeSteps.scaleAt(index)) }
    }

    fun setWeakNet(on: Boolean) { viewModelScope.launch { local.setWeakNetMode(on) } }

    /** Куда маршрутизировать аудио по умолчанию. */
    fun setAudioRoute(pref: AudioRoutePref) {
        viewModelScope.launch { local.setAudioRoutePref(pref) }
    }

    /** Горизонт бейджа «скоро» для грядущих событий, дни; хранится локально. */
    fun setEventBadgeDays(days: Int) {
        viewModelScope.launch { local.setEventBadgeDays(days) }
    }

    /** Длительность показа фото в статусах, секунды: применить без сохранения. */
    fun previewStatusPhotoSeconds(seconds: Int) {
        // This only changes the in-memory value for preview. Until saveStatusPhotoSeconds
        // succeeds, the server keeps the old one.
        appSettings.applyStatusPhotoSeconds(seconds)
    }

    /** Сохранение длительности показа фото на сервер; при промахе настройки перезагружаются. */
    fun saveStatusPhotoSeconds(seconds: Int) {
        // The preview may already have applied this value locally. On failure, load() replaces it
        // with the server's settings so the screen does not show an unsaved value.
        viewModelScope.launch {
            try {
                appSettings.saveStatusPhotoSeconds(seconds)
                _messages.send("Показ фото: ${RuPlural.seconds.count(seconds)}")
            } catch (e: Exception) {
                _messages.send("Не сохранилось: ${ApiErrors.message(e)}")
                appSettings.load()
            }
        }
    }

    /** Срок жизни статусов, часы: сохранение на сервер. */
    fun saveStatusTtlHours(hours: Int) {
        // Unlike the photo duration, a failure here only shows a message. Nothing is previewed
        // first, so no reload follows.
        viewModelScope.launch {
            try {
                appSettings.saveStatusTtlHours(hours)
                _messages.send("Статусы исчезают: ${RuFormats.statusTtlLabel(hours)}")
            } catch (e: Exception) {
                _messages.send("Не сохранилось: ${ApiErrors.message(e)}")
            }
        }
    }

    fun checkUpdate() {
        viewModelScope.launch {
            // The default (silent) check leaves the decision to UpdateService. Offered needs
            // no snackbar, because checkAndPrompt handles the offer itself.
            when (updates.checkAndPrompt()) {
                UpdateCheckResult.UpToDate -> _messages.send("У вас последняя версия")
                UpdateCheckResult.Failed -> _messages.send("Не удалось проверить обновления")
                UpdateCheckResult.Offered -> {}
            }
        }
    }

    /**
     * Кнопка «Выйти». Флаг выхода ставится синхронно, до запуска корутины, чтобы быстрый
     * повторный тап не запустил второй logout. Выход идёт в скоупе приложения; по завершении
     * (успешном или нет) флаг сбрасывается.
     */
    fun logout() {
        // Синхронная защита: второй тап не доходит до auth.logout(), пока первый ещё идёт.
        if (_loggingOut.value) return
        // The flag is set before launch, so a second tap in the same frame returns at the check
        // above.
        _loggingOut.value = true
        // This runs in appScope, not viewModelScope, so logout keeps running even if this
        // ViewModel is cleared while the auth state changes.
        appScope.launch {
            try {
                auth.logout()
            } finally {
                _loggingOut.value = false
            }
        }
    }

    /** Идёт ли выход: пока true, кнопка «Выйти» неактивна. */
    private val _loggingOut = MutableStateFlow(false)
    val loggingOut: StateFlow<Boolean> = _loggingOut.asStateFlow()
}
