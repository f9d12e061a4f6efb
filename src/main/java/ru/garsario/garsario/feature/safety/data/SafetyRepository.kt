package ru.garsario.garsario.feature.safety.data

import android.util.Log
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.data.UserModel

@Singleton
class SafetyRepository @Inject constructor(
    private val api: SafetyApi,
    private val authApi: AuthApi,
    private val auth: AuthRepository,
    private val reported: ReportedContent,
    socket: SocketService,
    private val scope: CoroutineScope,
) {
    private val _legalUrls = MutableStateFlow(LegalUrls())

    /** Ссылки на правовые документы; обновляются из [legalMeta]. */
    val legalUrls: StateFlow<LegalUrls> = _legalUrls.asStateFlow()

    private val _openReports = MutableStateFlow(0)
    val openReports: StateFlow<Int> = _openReports.asStateFlow()

    /** false, когда сервер ответил 404 на список жалоб. */
    private val _adminReportsSupported = MutableStateFlow(true)
    val adminReportsSupported: StateFlow<Boolean> = _adminReportsSupported.asStateFlow()

    /** null = ещё не узнали (первый запрос уходит один за другим), true/false — готово. */
    @Volatile private var blockSupported: Boolean? = null
    private val blockProbe = Mutex()

    init {
        // Бейдж жалоб считаем только для вошедшего админа, иначе обнуляем.
        scope.launch {
            // distinctUntilChanged means a refresh or reset runs only when admin status actually
            // flips, not on every auth state emission.
            auth.state
                .map { it.status == AuthStatus.Authenticated && it.user?.isAdmin == true }
                .distinctUntilChanged()
                .collect { admin ->
                    if (admin) refreshOpenReports() else _openReports.value = 0
                }
        }
        // Новая жалоба по сокету — обновляем бейдж у админа.
        scope.launch {
            socket.events.collect { ev ->
                if (ev.name == EVENT_REPORT_NEW && isAdmin()) refreshOpenReports()
            }
        }
    }

    private fun isAdmin(): Boolean = auth.state.value.user?.isAdmin == true

    /** Не ответила сеть — null, ссылки остаются прежними. */
    suspend fun legalMeta(): LegalMeta? = try {
        val json = api.legalMeta()
        LegalMeta.fromJson(json)?.also { meta ->
            _legalUrls.value = meta.urls
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val code = ApiErrors.status(e)
        // The log holds the HTTP status if there is one, otherwise just the exception class name.
        Log.i(TAG, "legal/meta: ${code ?: e::class.java.simpleName}")
        null
    }

    /**
     * Свежий /me. null при ошибке, а также если сессия сменилась за время запроса.
     */
    suspend fun freshMe(): UserModel? {
        // Снимок ДО сети: ответ применяется только к той же сессии.
        val dying = auth.captureAccountDeletion084() ?: return null
        // The snapshot is taken before the request. If there is no snapshot, no request is sent
        // and null is returned.
        return try {
            val me = authApi.me()
            // The fetched user is returned only when the update against the captured snapshot
            // reports true. Otherwise the result is null even though the request succeeded.
            me.takeIf { auth.updateUserForCapturedRequest084(it, dying) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    suspend fun acceptTerms(version: String): SafetyResult<Unit> {
        val result = call { api.acceptTerms(buildJsonObject { put("version", version) }) }
        // Версия отмечается локально и при Ok, и при 404 (NotSupported).
        if (result is SafetyResult.Ok || result is SafetyResult.NotSupported) {
            // The terms version is changed locally only if a user is present. With no user this
            // does nothing.
            auth.state.value.user?.let { auth.setUser(it.copy(termsAcceptedVersion = version)) }
        }
        // NotSupported is reported to the caller as Ok, so the caller only ever sees Ok or Failed.
        return if (result is SafetyResult.Failed) result else SafetyResult.Ok(Unit)
    }

    suspend fun report(target: ReportTarget, reason: ReportReason, comment: String): SafetyResult<Unit> {
        val result = call { api.report(ReportRequest.body(target, reason, comment)) }
        // Принятое сервером — сразу прячем у себя.
        if (result is SafetyResult.Ok) reported.hide(target)
        return when (result) {
            is SafetyResult.Ok -> SafetyResult.Ok(Unit)
            is SafetyResult.Failed -> result
            SafetyResult.NotSupported -> SafetyResult.NotSupported
        }
    }

    /**
     * Поддерживает ли сервер блокировку. Зондируем api.myBlocks(): 404 — не поддерживает.
     * Ответ Ok/404 запоминается; при ошибке считаем, что поддерживает, и не запоминаем.
     */
    suspend fun canBlock(): Boolean = blockProbe.withLock {
        // The mutex makes concurrent first callers wait for a single probe and then reuse its
        // cached answer instead of each sending its own request.
        blockSupported?.let { return@withLock it }
        // Only Ok and NotSupported are cached. A Failed probe returns true without caching, so the
        // next call probes the server again.
        when (call { api.myBlocks() }) {
            is SafetyResult.Ok -> {
                blockSupported = true
                true
            }

            SafetyResult.NotSupported -> {
                blockSupported = false
                false
            }

            is SafetyResult.Failed -> true
        }
    }

    suspend fun block(userId: String): SafetyResult<Unit> =
        when (val res = call { api.block(userId) }) {
            is SafetyResult.Ok -> SafetyResult.Ok(Unit)
            is SafetyResult.Failed -> res
            SafetyResult.NotSupported -> SafetyResult.NotSupported
        }

    /**
     * Удаление аккаунта с телом из [DeleteAccountRules]. 404/405 — NotSupported;
     * при успехе сессия закрывается через accountDeleted.
     */
    suspend fun deleteAccount(): SafetyResult<Unit> {
        // Снимок ДО запроса: запрос уходит с эпохой входа этой сессии.
        val dying = auth.captureAccountDeletion084()
            ?: return SafetyResult.Failed("Сессия изменилась. Повторите действие.")
        // The same snapshot is passed to accountDeleted on Ok, so a session that changed meanwhile
        // is not the one closed.
        val outcome: SafetyResult<Unit> = try {
            // The request carries the login epoch of the captured session, not whatever session is
            // current when it is sent.
            val response = api.deleteMe(DeleteAccountRules.body(), RequestSessionEpoch(dying.loginEpoch))
            when {
                response.isSuccessful -> SafetyResult.Ok(Unit)
                // This call handles the raw response itself, so both 404 and 405 map to
                // NotSupported here. In call(), only 404 does.
                response.code() == 404 || response.code() == 405 -> SafetyResult.NotSupported
                else -> SafetyResult.Failed(
                    response.errorBody()?.string()?.let { ApiErrors.serverMessage(it) }
                        ?: "Сервер ответил ошибкой ${response.code()}",
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SafetyResult.Failed(ApiErrors.message(e))
        }
        // Закрываем ту же сессию, что снимали перед запросом.
        if (outcome is SafetyResult.Ok) auth.accountDeleted(dying)
        return outcome
    }

    suspend fun adminReports(): SafetyResult<List<AdminReport>> =
        when (val res = call { AdminReport.listFrom(api.adminReports()) }) {
            is SafetyResult.Ok -> {
                _adminReportsSupported.value = true
                // The badge equals the size of the full returned list. For example, 3 reports give
                // a badge of 3.
                _openReports.value = res.value.size
                res
            }

            is SafetyResult.Failed -> res

            // 404 — у сервера нет админ-ручек. Это не ошибка.
            SafetyResult.NotSupported -> {
                _adminReportsSupported.value = false
                _openReports.value = 0
                SafetyResult.NotSupported
            }
        }

    /**
     * On success the badge drops by one, clamped at zero. For example, 1 becomes 0, and 0 stays 0.
     */
    suspend fun resolve(id: String, action: ReportAction): SafetyResult<Unit> =
        when (val res = call {
            api.resolve(id, buildJsonObject { put("action", action.api) })
        }) {
            is SafetyResult.Ok -> {
                // Тикет ушёл из очереди — и бейдж тоже, не ждём следующего опроса.
                _openReports.value = (_openReports.value - 1).coerceAtLeast(0)
                SafetyResult.Ok(Unit)
            }

            is SafetyResult.Failed -> res
            SafetyResult.NotSupported -> SafetyResult.NotSupported
        }

    /** Обновляет бейдж открытых жалоб в фоне. */
    fun refreshOpenReports() {
        // This is fire-and-forget: the result is dropped, and only the state flows are updated by
        // adminReports().
        scope.launch { adminReports() }
    }

    /** Ошибки сворачиваются в SafetyResult: 404 — NotSupported; CancellationException пробрасываем. */
    private suspend fun <T> call(block: suspend () -> T): SafetyResult<T> =
        try {
            SafetyResult.Ok(block())
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not turned into a Failed
            // result.
            throw e
        } catch (e: Exception) {
            // Only 404 becomes NotSupported. Any other status, or a non-HTTP error, becomes Failed
            // with a message.
            if (ApiErrors.status(e) == 404) SafetyResult.NotSupported
            else SafetyResult.Failed(ApiErrors.message(e))
        }

    private inline fun <T, R> SafetyResult<T>.map(f: (T) -> R): SafetyResult<R> = when (this) {
        is SafetyResult.Ok -> SafetyResult.Ok(f(value))
        is SafetyResult.Failed -> this
        SafetyResult.NotSupported -> SafetyResult.NotSupported
    }

    companion object {
        private const val TAG = "XionSafety"

        /** Событие сокета о новой жалобе. */
        const val EVENT_REPORT_NEW = "report:new"
    }
}
