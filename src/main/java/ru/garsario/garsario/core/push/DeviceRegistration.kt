/*
 * Registers this device's FCM token with the backend and unregisters it on manual logout, scoping
 * each request to the session epoch that was current when it started. Both registration entry
 * points capture an owner epoch only while an access token exists. registerCaptured then checks,
 * under the TokenStorage lock, that the epoch and the token revision are still current before it
 * records the token and calls the optional binding hooks. Network failures are logged and
 * swallowed, while cancellation is rethrown.
 */
package ru.garsario.garsario.core.push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.feature.auth.data.SessionHooks

/**
 * Регистрация текущего устройства/FCM-токена на бэкенде (POST devices) — нужно, чтобы сервер
 * мог слать push именно этому телефону. Если FCM-токен не получен — молча пропускаем.
 */
@Singleton
class DeviceRegistration @Inject constructor(
    private val api: DevicesApi,
    private val tokens: TokenStorage,
    // Опционален: без биндинга его хуки просто не вызываются.
    private val binding128: PushBinding128? = null,
) : SessionHooks {

    /**
     * Last token accepted for registration, reused at logout; it is read there outside the lock.
     */
    @Volatile private var fcmToken: String? = null
    /**
     * Guarded by the tokens monitor and bumped by every explicit register call, so older in-flight
     * registrations become stale.
     */
    private var tokenRevision128 = 0L

    suspend fun registerCurrent() {
        val owner = captureOwner() ?: return
        // The revision is read before the slow FCM fetch. For example, this reads 0,
        // register(token) bumps it to 1 during the fetch, and registerCaptured then drops this
        // call because 0 != 1.
        val revision = synchronized(tokens) { tokenRevision128 }
        val token = currentToken() ?: return
        registerCaptured(token, owner, revision)
    }

    suspend fun register(token: String) {
        // The bump and the observeToken call happen under the same lock that registerCaptured
        // checks against.
        val revision = synchronized(tokens) {
            tokenRevision128 += 1
            binding128?.observeToken(token)
            tokenRevision128
        }
        val owner = captureOwner() ?: return
        registerCaptured(token, owner, revision)
    }

    /**
     * Returns null when logged out, so no request is made.
     */
    private fun captureOwner(): RequestSessionEpoch? {
        val snapshot = tokens.snapshot()
        return snapshot.access?.let { RequestSessionEpoch(snapshot.epoch) }
    }

    /**
     * True only while still logged in under the same epoch that was captured.
     */
    private fun isCurrent(owner: RequestSessionEpoch): Boolean {
        val snapshot = tokens.snapshot()
        return snapshot.access != null && snapshot.epoch == owner.value
    }

    private suspend fun registerCaptured(
        token: String,
        owner: RequestSessionEpoch,
        revision: Long,
    ) {
        // The check and the state update are atomic with respect to register's revision bump.
        val attempt = synchronized(tokens) {
            if (!isCurrent(owner) || revision != tokenRevision128) return
            fcmToken = token
            binding128?.observeToken(token)
            binding128?.begin(token, owner)
        }
        try {
            api.register(
                buildJsonObject {
                    put("fcmToken", token)
                    put("platform", "android")
                },
                owner,
            )
            binding128?.afterRegistered(attempt)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "регистрация устройства не прошла: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Отвязывает (DELETE devices) текущий токен устройства — вызывается при явном выходе.
     * Неудачу отвязки молча игнорируем.
     */
    override suspend fun beforeManualLogout() {
        // Сначала даём биндингу отработать свой хук выхода, затем отвязываем токен.
        binding128?.beforeManualLogout()

        val owner = captureOwner() ?: return
        // Prefers the token recorded at registration and fetches one from FCM only as a fallback.
        val token = fcmToken ?: currentToken() ?: return
        // The epoch is rechecked because the fetch may have taken up to 15 seconds.
        if (!isCurrent(owner)) return
        try {
            api.unregister(buildJsonObject { put("fcmToken", token) }, owner)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // best-effort: неудачу отвязки молча игнорируем.
        }
    }

    /**
     * Yields null on a 15-second timeout, on task failure, or on a synchronous exception; the
     * isActive checks avoid resuming after the timeout has cancelled the coroutine.
     */
    private suspend fun currentToken(): String? = withTimeoutOrNull(15_000) {
        suspendCancellableCoroutine { cont ->
            try {
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { if (cont.isActive) cont.resume(it) }
                    .addOnFailureListener {
                        Log.w(TAG, "FCM-токен не получен: ${it.javaClass.simpleName}")
                        if (cont.isActive) cont.resume(null)
                    }
            } catch (_: Exception) {
                if (cont.isActive) cont.resume(null)
            }
        }
    }

    private companion object {
        const val TAG = "XionPush"
    }
}
