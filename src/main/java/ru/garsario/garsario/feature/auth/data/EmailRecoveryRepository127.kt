/*
 * Wraps each recovery API call in an ownership check done twice, once before the request and again
 * after it returns. The check throws a CancellationException when the owner has no account where
 * one is needed, or when session.commit for that owner returns false. The email methods require an
 * account and send RequestSessionEpoch built from owner.epoch. The capability and password methods
 * skip the account check and send no epoch. After each call, coroutine cancellation is checked
 * before the second ownership check, so a stale or cancelled result is never returned.
 */
package ru.garsario.garsario.feature.auth.data

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import ru.garsario.garsario.core.api.RequestSessionEpoch

class EmailRecoveryRepository127 @Inject constructor(
    private val api: EmailRecoveryApi127,
    val session: RecoverySession127
) {
    /**
     * Because && binds tighter than ||, commit is only called when the account test passes.
     * CancellationException makes the coroutine machinery treat a changed owner as cancellation
     * rather than as a failure.
     */
    private fun ensureCurrent(owner: RecoveryOwner127, authenticated: Boolean = false) {
        if (authenticated && owner.accountId == null ||
            !session.commit(owner) {}
        ) {
            throw CancellationException("recovery_owner_changed")
        }
    }

    suspend fun capabilities(owner: RecoveryOwner127): RecoveryCapabilities127 {
        ensureCurrent(owner)
        val result = api.capabilities()
        // The coroutine may have been cancelled while the request was suspended, so this throws
        // instead of handing back the result.
        currentCoroutineContext().ensureActive()
        // The owner is checked again because the session can change during the request, and a
        // response for an old owner must be dropped.
        ensureCurrent(owner)
        return result
    }

    suspend fun email(owner: RecoveryOwner127): RecoveryEmail127 {
        ensureCurrent(owner, authenticated = true)
        // Tags the request with the owner's epoch, so the API layer receives the session epoch
        // this call was started under.
        val epoch = RequestSessionEpoch(owner.epoch)
        val result = api.email(epoch)
        currentCoroutineContext().ensureActive()
        ensureCurrent(owner, authenticated = true)
        return result
    }

    suspend fun requestEmail(
        owner: RecoveryOwner127,
        email: String,
        currentPassword: String
    ): RecoveryChallenge127 {
        ensureCurrent(owner, authenticated = true)
        val request = RecoveryEmailRequest127(email, currentPassword)
        val epoch = RequestSessionEpoch(owner.epoch)
        val result = api.requestEmail(request, epoch)
        currentCoroutineContext().ensureActive()
        ensureCurrent(owner, authenticated = true)
        return result
    }
    suspend fun confirmEmail(
        owner: RecoveryOwner127,
        challengeId: String,
        code: String
    ): RecoveryEmailConfirmed127 {
        ensureCurrent(owner, authenticated = true)
        val request = RecoveryCode127(challengeId, code)
        val epoch = RequestSessionEpoch(owner.epoch)
        val result = api.confirmEmail(request, epoch)
        currentCoroutineContext().ensureActive()
        ensureCurrent(owner, authenticated = true)
        return result
    }

    suspend fun requestPassword(
        owner: RecoveryOwner127,
        identifier: String
    ): RecoveryChallenge127 {
        ensureCurrent(owner)
        val result = api.requestPassword(RecoveryIdentifier127(identifier))
        currentCoroutineContext().ensureActive()
        ensureCurrent(owner)
        return result
    }

    suspend fun confirmPassword(
        owner: RecoveryOwner127,
        challengeId: String,
        code: String,
        password: String
    ): RecoveryOk127 {
        ensureCurrent(owner)
        val result = api.confirmPassword(
            RecoveryPassword127(challengeId, code, password)
        )
        currentCoroutineContext().ensureActive()
        ensureCurrent(owner)
        return result
    }
}
