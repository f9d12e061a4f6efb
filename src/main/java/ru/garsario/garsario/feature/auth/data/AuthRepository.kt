package ru.garsario.garsario.feature.auth.data

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import retrofit2.HttpException
import ru.garsario.garsario.core.api.AccountBlockRules
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.api.SessionEnd
import ru.garsario.garsario.core.api.SessionEvents
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.runtime.UploadOwner071

@Singleton
class AuthRepository @Inject constructor(
    private val api: AuthApi,
    private val tokens: TokenStorage,
    session: SessionEvents,
    private val hooks: Set<@JvmSuppressWildcards SessionHooks>, // всё, что чистит данные при уходе с аккаунта
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /** Сервер подтвердил вход владельца в этой эпохе сессии; null — подтверждения нет. */
    private val _confirmation077 = MutableStateFlow<AuthConfirmation077?>(null)
    val confirmation077: StateFlow<AuthConfirmation077?> = _confirmation077.asStateFlow()
    private var confirmationRevision077 = 0L
    private var bootstrapJob: Job? = null // однократная инициализация

    init {
        // Сессия истекла → локальный выход.
        scope.launch { session.expired.collect { logoutLocal() } }
        // Аккаунт заблокирован / удалён.
        scope.launch { session.accountEnded.collect { (reason, msg) -> accountEnded(reason, msg) } }
    }

    // Блокировка (бан/удаление): держим НЕАВТОРИЗОВАННОЕ состояние (экран входа), но сохраняем
    // причину, чтобы LoginScreen показал информативный баннер. Снимается dismissEndNotice().
    suspend fun accountEnded(reason: SessionEnd, serverMessage: String?) {
        // Expiry only resets state. It does not clear tokens, run wipe hooks or leave a notice.
        if (reason == SessionEnd.Expired) { logoutLocal(); return }
        endLock.withLock {
            // Идемпотентно: повторно не чистим и не перетираем.
            val s = _state.value
            // A repeat of the same reason while already unauthenticated changes nothing. A
            // different reason clears and wipes again and replaces the notice.
            if (s.status == AuthStatus.Unauthenticated && s.endNotice == reason) return@withLock
            tokens.clear()
            _confirmation077.value = null
            // Each hook is wrapped separately, so one failing wipe does not stop the rest or the
            // state change.
            hooks.forEach { runCatching { it.wipeUserData() } }
            // A blank server message is stored as null, so the banner only shows real text.
            _state.value = AuthState(status = AuthStatus.Unauthenticated, endNotice = reason, endMessage = serverMessage?.takeIf { it.isNotBlank() })
        }
    }
    fun dismissEndNotice() { _state.update { it.copy(endNotice = null, endMessage = null) } }
    private val endLock = Mutex()

    // Стартуем сессию единожды; повторные вызовы ничего не делают.
    fun bootstrap() {
        // The job is never reset, so even a finished restore is not repeated.
        if (bootstrapJob != null) return
        bootstrapJob = scope.launch { restoreSession() }
    }

    // Warm-start: определяем вошли ли мы, и только потом (не "гадая") показываем вход либо мессенджер.
    private suspend fun restoreSession() {
        var access = tokens.accessToken()
        if (access == null) {
            // Токена нет. Если раньше сессия была — не выкидываем на вход сразу,
            // а ждём, пока токен снова станет читаемым.
            if (tokens.hadSession) {
                _state.update { it.copy(status = AuthStatus.Unknown) }  // "Проверяем сеанс…"
                // Ждём до 60 попыток (~3 мин). Первые 5 попыток — каждую секунду,
                // дальше — каждые 3с. Теряем сессию только если токен
                // не появился за всё это время.
                var attempt = 0
                while (attempt < 60) {
                    // The schedule is 5 waits of 1 s, then 55 waits of 3 s. That is 5 + 165 = 170
                    // s, just under three minutes, before giving up.
                    delay(if (attempt < 5) 1_000L else 3_000L)
                    attempt++
                    access = tokens.accessToken()
                    if (access != null) break
                }
                if (access == null) {
                    Log.w("XionAuth", "токен не читается три минуты — показываем вход")
                    _state.update { AuthState(status = AuthStatus.Unauthenticated) }
                    return
                }
            } else {
                _state.update { it.copy(status = AuthStatus.Unauthenticated) }; return
            }
        }
        // Показываем закешированного пользователя сразу, не дожидаясь сети.
        loadCachedUser()?.let { u -> _state.update { it.copy(status = AuthStatus.Authenticated, user = u) } }
        // В фоне освежаем. 3 попытки; если токены сброшены — показываем вход.
        for (delaySec in listOf(0L, 2L, 4L)) {
            if (delaySec > 0) delay(delaySec * 1000)
            try {
                val me = api.me()
                cacheUser(me)
                confirm077(me.id)
                _state.update { it.copy(status = AuthStatus.Authenticated, user = me) }
                return
            } catch (e: Exception) {
                // Токен ещё на месте — не выкидываем на вход, попробуем ещё раз.
                // Токены сброшены → выходим.
                if (tokens.accessToken() == null) {
                    _state.update { it.copy(status = AuthStatus.Unauthenticated) }
                    return
                }
            }
        }
        // Сеть недоступна, но сессию не теряем — останется закешированный вход.
        if (_state.value.status != AuthStatus.Authenticated) {
            _state.update { it.copy(status = AuthStatus.Unauthenticated) }
        }
    }

    suspend fun login(identifier: String, password: String): Boolean {
        _state.update { it.copy(loading = true, error = null) }
        return try {
            val res = api.login(buildJsonObject {
                put("identifier", identifier); put("password", password)
            })
            persist(res)
            _state.update {
                // A successful login drops any earlier ban or deletion notice.
                it.copy(status = AuthStatus.Authenticated, user = res.user, loading = false, endNotice = null, endMessage = null)
            }
            true
        } catch (e: Exception) {
            // Бан на вход: показываем баннер на экране входа (а не код ошибки).
            val httpEx = e as? HttpException
            // The error body is read once and reused for both the ban check and the message,
            // because an OkHttp body can only be consumed once.
            val errBody = httpEx?.let { runCatching { it.response()?.errorBody()?.string() }.getOrNull() }
            if (httpEx != null && AccountBlockRules.classify(httpEx.code(), errBody) == SessionEnd.Banned) {
                _state.update { it.copy(loading = false, error = null, endNotice = SessionEnd.Banned,
                    endMessage = errBody?.let(ApiErrors::serverMessage)) }
                return false
            }
            // HTTP-ошибка без сообщения сервера — общий русский текст; прочие ошибки — через ApiErrors.
            val msg = if (e is HttpException) errBody?.let(ApiErrors::serverMessage)
                ?: "Ошибка сети. Проверьте подключение." else ApiErrors.message(e)
            _state.update { it.copy(loading = false, error = msg) }
            false
        }
    }

    suspend fun register(body: JsonObject): Boolean {
        _state.update { it.copy(loading = true, error = null) }
        return try {
            val res = api.register(body)
            persist(res)
            _state.update {
                it.copy(status = AuthStatus.Authenticated, user = res.user, loading = false, endNotice = null, endMessage = null)
            }
            true
        } catch (e: Exception) {
            _state.update { it.copy(loading = false, error = ApiErrors.message(e)) }
            false
        }
    }

    // Осознанный выход: сначала хуки beforeManualLogout, затем бэк (токен инвалидируется),
    // потом локально всё чистим.
    suspend fun logout() {
        // Hooks run while the tokens still exist, before anything is cleared.
        hooks.forEach { runCatching { it.beforeManualLogout() } }
        tokens.refreshToken()?.let { rt ->
            try { api.logout(buildJsonObject { put("refreshToken", rt) }) } catch (_: Exception) {}
        }
        // Tokens are cleared even if the server logout failed or was skipped.
        tokens.clear()
        hooks.forEach { runCatching { it.wipeUserData() } }
        logoutLocal()
    }

    // Аккаунт удалён — завершаем сессию локально, без сетевого вызова; только ту сессию, что снята до запроса.
    suspend fun accountDeleted(captured: CapturedAccountDeletion084) {
        if (captureAccountDeletion084() == captured) accountEnded(SessionEnd.Deleted, null)
    }

    /** The signed-in owner and the login epoch of its tokens, taken before a request; null when signed out. */
    fun captureAccountDeletion084(): CapturedAccountDeletion084? {
        val s = _state.value
        val id = s.user?.id?.takeIf { s.status == AuthStatus.Authenticated } ?: return null
        return CapturedAccountDeletion084(id, tokens.sessionEpoch)
    }

    /** Applies [user] only while the session captured before its request is still the current one. */
    fun updateUserForCapturedRequest084(user: UserModel, captured: CapturedAccountDeletion084): Boolean {
        if (user.id != captured.ownerId || captureAccountDeletion084() != captured) return false
        setUser(user)
        return true
    }

    fun captureUploadOwner071(): UploadOwner071? = captureAccountDeletion084()?.let { UploadOwner071(it.ownerId, it.loginEpoch) }

    /** Инвалидация сессии без сетевого logout. */
    fun logoutLocal() { _confirmation077.value = null; _state.value = AuthState(status = AuthStatus.Unauthenticated) }

    fun setUser(user: UserModel) { cacheUser(user); _state.update { it.copy(user = user) } }
    fun clearError() = _state.update { it.copy(error = null) }

    private fun persist(res: AuthResponse) {
        tokens.save(res.accessToken, res.refreshToken)
        cacheUser(res.user)
        confirm077(res.user.id)
    }

    private fun confirm077(userId: String) = synchronized(tokens) {
        _confirmation077.value = AuthConfirmation077(userId, tokens.sessionEpoch, ++confirmationRevision077)
    }
    private fun loadCachedUser(): UserModel? = try {
        tokens.cachedUserJson()?.let { xionJson.decodeFromString<UserModel>(it) }
    } catch (_: Exception) { null }
    private fun cacheUser(user: UserModel) {
        // A failure to write the cache is ignored. The in-memory user is still updated by the
        // caller.
        try { tokens.saveUserJson(xionJson.encodeToString(user)) } catch (_: Exception) {}
    }

    private companion object { private const val TAG = "XionAuth" }
}
