/*
 * Holds one family's tree settings (visibility depth, canvas background and its lightening) and
 * saves them through the repository. The UI reads prefs, which shows a local override when there
 * is one and otherwise the repository's stream. Each edit sets the override at once and saves in
 * the background. The override is cleared when stored data catches up with it, or when a save
 * fails, which rolls the UI back. busy marks running work, and errors go out as one-shot text
 * messages.
 */
package ru.garsario.garsario.feature.tree.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.FamilySettingsRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.tree.family.FamilyPrefs
import ru.garsario.garsario.feature.tree.family.data.KinRepository
import ru.garsario.garsario.feature.tree.family.data.TreeBackgroundImage

/** Настройки семейки: видимость, фон холста (+сила осветления). */
@HiltViewModel
class FamilySettingsViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val repo: KinRepository,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    private val route = savedStateHandle.toRoute<FamilySettingsRoute>()
    val familyId: String = route.familyId
    val familyName: String = route.familyName

    /**
     * Eager sharing with prefsNow as the seed gives prefs a value before the repository stream
     * first emits.
     */
    private val stored: StateFlow<FamilyPrefs> = repo.prefs(familyId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, repo.prefsNow(familyId))

    // Локальное значение поверх серверного: прогресс ползунка и несохранённые правки видны в UI
    // сразу, без записи в бэк на каждый тик.
    private val local = MutableStateFlow<FamilyPrefs?>(null)
    /**
     * A non-null local value always wins over stored, so a half-finished drag or an unconfirmed
     * save is what the UI sees.
     */
    val prefs: StateFlow<FamilyPrefs> = combine(stored, local) { s, l -> l ?: s }
        .stateIn(viewModelScope, SharingStarted.Eagerly, stored.value)

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * The buffered channel keeps messages sent while no one is collecting; receiveAsFlow hands
     * each message to a single collector only.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    init {
        // Как только БД догнала локальное значение — возвращаемся к серверному источнику.
        viewModelScope.launch { stored.collect { if (local.value == it) local.value = null } }
    }

    fun setVisibility(kolen: Int) = save(prefs.value.copy(visibilityKolen = kolen))
    fun resetBackground() = save(prefs.value.copy(bgUrl = null))

    /** Во время перетаскивания ползунка — мгновенный отклик в UI, без записи на бэк. */
    fun dragLighten(value: Double) {
        // Only the override changes here; nothing reaches the repository until commitLighten.
        local.value = prefs.value.copy(bgLighten = value)
    }

    /** Значение принято при отпускании — одна запись в БД. */
    fun commitLighten() = save(prefs.value)

    fun pickBackground(uri: Uri) {
        // This guard stops a second pick from starting while an upload is running.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            var file: File? = null
            try {
                // If the picture cannot be prepared, the method returns early; finally still
                // resets busy and finds no file to delete.
                file = try {
                    TreeBackgroundImage.prepare(context, uri)
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    _messages.trySend("Ошибка загрузки: не удалось открыть картинку"); return@launch
                }
                val url = repo.uploadImage(file)
                // prefs is read after the upload, so edits made during the upload are kept.
                val next = prefs.value.copy(bgUrl = url)
                local.value = next            // фон появляется сразу; подхватит поток после сохранения
                repo.savePrefs(familyId, next)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                local.value = null            // сорвался upload/save — откатываем на серверное значение
                _messages.trySend("Ошибка загрузки: ${ApiErrors.message(e)}")
            } finally { file?.delete(); _busy.value = false }
        }
    }

    /**
     * save sets busy but does not check it, so it can run alongside an upload or another save.
     */
    private fun save(next: FamilyPrefs) {
        local.value = next            // мгновенно ощутимо (локально), без ожидания
        _busy.value = true
        viewModelScope.launch {
            try { repo.savePrefs(familyId, next) } catch (e: CancellationException) { throw e } catch (e: Exception) {
                local.value = null
                _messages.trySend("Не удалось сохранить: ${ApiErrors.message(e)}")
            } finally { _busy.value = false }
        }
    }
}
