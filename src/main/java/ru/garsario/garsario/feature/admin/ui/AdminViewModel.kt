/*
 * Backs the admin screen with server statistics, a searchable user list and the shared heritage
 * photo, each exposed as a StateFlow. The init block loads stats and users once and then watches
 * the search query. Each refresh or mutation calls into AdminRepository and writes the result back
 * into the matching flow. One-off texts for errors and confirmations go through a buffered channel
 * that the UI collects. The heritage upload prepares a JPEG in the cache, uploads it, hands the
 * returned URL to AppSettingsRepository and always deletes the temporary file.
 */
package ru.garsario.garsario.feature.admin.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.di.IoDispatcher
import ru.garsario.garsario.feature.admin.data.AdminRepository
import ru.garsario.garsario.feature.admin.data.AdminStats
import ru.garsario.garsario.feature.admin.data.AdminUser
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.profile.data.JpegPrep
import ru.garsario.garsario.feature.profile.data.uploadErrorReason
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository

@HiltViewModel
class AdminViewModel
    @OptIn(FlowPreview::class)
    @Inject
    constructor(
        private val repo: AdminRepository,
        private val appSettings: AppSettingsRepository,
        auth: AuthRepository,
        @ApplicationContext private val context: Context,
        @IoDispatcher private val io: CoroutineDispatcher,
    ) : ViewModel() {
        // Read once at construction from the current auth state, so it does not follow later
        // logins or logouts.
        val myId: String? = auth.state.value.user?.id

        private val _stats = MutableStateFlow<Loadable<AdminStats>>(Loadable.Loading)
        val stats: StateFlow<Loadable<AdminStats>> = _stats.asStateFlow()

        private val _users = MutableStateFlow<Loadable<List<AdminUser>>>(Loadable.Loading)
        val users: StateFlow<Loadable<List<AdminUser>>> = _users.asStateFlow()

        // Отдельный флаг для pull-to-refresh: поверх уже открытого списка НЕ показываем
        // полноэкранный спиннер.
        private val _refreshing = MutableStateFlow(false)
        val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

        /** URL фото-наследия — из общих настроек. */
        val heritageUrl: StateFlow<String?> =
            appSettings.state
                .map { it.heritageImageUrl }
                .stateIn(viewModelScope, SharingStarted.Eagerly, appSettings.state.value.heritageImageUrl)

        // Set only while uploadHeritage runs; uploadHeritage returns early when it is true, so
        // only one upload runs at a time.
        private val _heritageBusy = MutableStateFlow(false)
        val heritageBusy: StateFlow<Boolean> = _heritageBusy.asStateFlow()

        private val _query = MutableStateFlow("")
        val query: StateFlow<String> = _query.asStateFlow()

        /** Сообщения (ошибка обновления фото и т.п.) — одноразово. */
        private val _messages = Channel<String>(Channel.BUFFERED)
        val messages: Flow<String> = _messages.receiveAsFlow()

        // Tracks only loads started through loadUsers, and each new call cancels the previous one.
        // Loads started by refresh and the toggles are not tracked here and are never cancelled by
        // it.
        private var usersJob: Job? = null

        init {
            loadStats()
            loadUsers()
            @OptIn(FlowPreview::class)
            viewModelScope.launch {
                // drop(1) skips the initial empty value, because init has already called
                // loadUsers. Trimming before distinctUntilChanged means "ab" followed by "ab "
                // triggers no reload. The load reads _query.value when it runs, not the trimmed
                // value.
                _query
                    .drop(1)
                    .map { it.trim() }
                    .distinctUntilChanged()
                    .debounce(QUERY_DEBOUNCE_MS)
                    .collect { loadUsers() }
            }
        }

        fun setQuery(q: String) {
            _query.value = q
        }

        // Stats and users load in parallel child coroutines. The refreshing flag clears only after
        // both have been joined.
        fun refresh() {
            viewModelScope.launch {
                _refreshing.value = true
                val s = launch { loadStatsNow() }
                val u = launch { loadUsersNow() }
                s.join()
                u.join()
                _refreshing.value = false
            }
        }

        private fun loadStats() {
            viewModelScope.launch { loadStatsNow() }
        }

        // Any exception becomes Failed with a prefixed message, so the stats flow never stays in
        // Loading after a call.
        private suspend fun loadStatsNow() {
            _stats.value =
                try {
                    Loadable.Ready(repo.stats())
                } catch (e: Exception) {
                    Loadable.Failed("Ошибка статистики: " + ApiErrors.message(e))
                }
        }

        private fun loadUsers() {
            usersJob?.cancel()
            usersJob = viewModelScope.launch { loadUsersNow() }
        }

        private suspend fun loadUsersNow() {
            // An already shown list stays visible during a reload; Loading appears only when
            // nothing is ready yet, such as the first load or after Failed.
            if (_users.value !is Loadable.Ready) _users.value = Loadable.Loading
            _users.value =
                try {
                    Loadable.Ready(repo.users(_query.value))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Loadable.Failed("Ошибка: " + ApiErrors.message(e))
                }
        }

        fun toggleAdmin(user: AdminUser) {
            viewModelScope.launch {
                try {
                    repo.setAdmin(user.id, !user.isAdmin)
                } catch (e: Exception) {
                    _messages.send("Не получилось: " + ApiErrors.message(e))
                }
                // Reloads whether or not the change succeeded, so the list shows the server's
                // actual state after a failure too.
                loadUsersNow()
            }
        }

        fun toggleActive(user: AdminUser) {
            viewModelScope.launch {
                try {
                    repo.setActive(user.id, !user.isActive)
                } catch (e: Exception) {
                    _messages.send("Не получилось: " + ApiErrors.message(e))
                }
                // Same pattern as toggleAdmin, flipping isActive instead.
                loadUsersNow()
            }
        }

        /**
         * Фото-наследие: выбранное в галерее → подготовка JPEG (до 2000 px, качество 92) → загрузка →
         * [applyHeritage] в общих настройках. Временный файл удаляется в любом случае.
         */
        fun uploadHeritage(uri: Uri) {
            // Ignores a second pick while an upload is in progress.
            if (_heritageBusy.value) return
            viewModelScope.launch {
                _heritageBusy.value = true
                // The millisecond timestamp gives each attempt its own file under
                // cacheDir/heritage.
                val out = File(context.cacheDir, "heritage/heritage_${System.currentTimeMillis()}.jpg")
                try {
                    // Decoding and compressing run on the IO dispatcher. Any failure there skips
                    // the upload and goes to the catch branch.
                    withContext(io) { JpegPrep.prepare(context, uri, out, HERITAGE_MAX_SIDE, HERITAGE_QUALITY) }
                    val newUrl = repo.uploadHeritage(out)
                    appSettings.applyHeritage(newUrl)
                    _messages.send("Фото наследия обновлено для всех")
                } catch (e: Exception) {
                    _messages.send("Ошибка: " + uploadErrorReason(e))
                } finally {
                    // NonCancellable lets the file be deleted even if viewModelScope is cancelled
                    // mid-upload.
                    withContext(io + NonCancellable) { out.delete() }
                    _heritageBusy.value = false
                }
            }
        }

        private companion object {
            /**
             * Quiet time after the last keystroke before the user list reloads.
             */
            const val QUERY_DEBOUNCE_MS = 400L
            const val HERITAGE_MAX_SIDE = 2000
            const val HERITAGE_QUALITY = 92
        }
    }
