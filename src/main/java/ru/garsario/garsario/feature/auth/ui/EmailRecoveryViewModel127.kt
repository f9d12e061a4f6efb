/*
 * Drives an email recovery form that either binds an email to the account (binding true) or resets
 * the password through an emailed six-digit code: it loads availability, requests a challenge,
 * then confirms the code. State lives in one MutableStateFlow, and every write goes through
 * repository.session.commit with the captured owner. A rejected commit or a session change to
 * another account resets the form through invalidateOwner. A serial counter tags each launched
 * operation so that results from cancelled or superseded work are dropped. Only one operation runs
 * while loading is set, and reload starts from init.
 */
package ru.garsario.garsario.feature.auth.ui

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.garsario.garsario.feature.auth.data.EmailRecoveryRepository127
import ru.garsario.garsario.feature.auth.data.RecoveryChallenge127
import ru.garsario.garsario.feature.auth.data.RecoveryEmail127

/**
 * The binding flag picks between the email-binding and password-reset paths; clock defaults to
 * elapsedRealtime, so every deadline is in monotonic milliseconds.
 */
open class EmailRecoveryViewModel127(
    private val repository: EmailRecoveryRepository127,
    val binding: Boolean,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) : ViewModel() {
    private val mutable = MutableStateFlow(EmailRecoveryState127())
    val state: StateFlow<EmailRecoveryState127> = mutable.asStateFlow()
    /**
     * The session snapshot this form belongs to, compared by equality against fresh captures.
     */
    private var owner = repository.session.capture()
    /**
     * Raised by every new operation, by invalidateOwner and by cancelForm; a running block
     * compares its own copy to learn whether it is still the latest.
     */
    private var serial = 0L
    private var work: Job? = null

    init {
        // Reset the form whenever the session switches to another account.
        viewModelScope.launch {
            // Only a capture that differs from owner resets the form, so repeated emissions for
            // the same account change nothing.
            repository.session.changes.collect {
                if (repository.session.capture() != owner) invalidateOwner()
            }
        }
        // Sets loading at construction, so request and confirm are ignored until the load ends.
        reload()
    }

    internal fun invalidateOwner() {
        // The serial is raised before cancelling, so the cancelled job's catch and finally see a
        // mismatch and write nothing. The new state keeps only revision + 1 and the error,
        // dropping the challenge, timers and availability.
        serial++
        work?.cancel()
        owner = repository.session.capture()
        mutable.value = EmailRecoveryState127(
            revision = mutable.value.revision + 1,
            error = "Аккаунт изменился. Откройте форму заново.",
        )
    }

    /**
     * Returns whether the owner is unchanged and, as a side effect, resets the form when it is
     * not.
     */
    private fun current(): Boolean =
        (repository.session.capture() == owner).also { if (!it) invalidateOwner() }

    // Runs one operation at a time; results are applied only while the serial and owner are unchanged.
    private fun launchOperation(operation: String, block: suspend () -> Unit) {
        if (!current() || state.value.loading) return
        val operationOwner = owner
        val operationSerial = ++serial
        // Loading is set only if commit accepts the captured owner; a refusal resets the form
        // instead.
        if (!repository.session.commit(operationOwner) {
                mutable.value = state.value.copy(loading = true, error = null)
            }) {
            invalidateOwner()
            return
        }
        work = viewModelScope.launch {
            try {
                block()
            } catch (exception: CancellationException) {
                // Resets only if this is still the latest operation and the account changed;
                // rethrowing keeps coroutine cancellation working.
                if (operationSerial == serial && repository.session.capture() != operationOwner) {
                    invalidateOwner()
                }
                throw exception
            } catch (exception: Exception) {
                if (operationSerial == serial) {
                    if (!repository.session.commit(operationOwner) {
                            // HTTP 429 blocks both actions for a minute: at clock 1_000, retryAt
                            // becomes 61_000 and resendAt becomes max(old, 61_000).
                            val throttled = (exception as? HttpException)?.code() == 429
                            mutable.value = state.value.copy(
                                error = recoveryError127(exception, operation),
                                resendAt = if (throttled) maxOf(state.value.resendAt, clock() + 60_000L) else state.value.resendAt,
                                retryAt = if (throttled) clock() + 60_000L else state.value.retryAt,
                            )
                        }
                    ) invalidateOwner()
                }
            } finally {
                // Only the latest operation clears loading; a superseded one leaves the state to
                // whatever replaced it.
                if (operationSerial == serial) {
                    if (!repository.session.commit(operationOwner) { mutable.value = state.value.copy(loading = false) }) {
                        invalidateOwner()
                    }
                }
            }
        }
    }

    private fun update(transform: EmailRecoveryState127.() -> EmailRecoveryState127) {
        // The transform runs on the newest state, and only inside the owner check.
        if (!repository.session.commit(owner) { mutable.value = state.value.transform() }) invalidateOwner()
    }

    fun reload() = launchOperation("load") {
        // available stays null until this succeeds, and request refuses anything but true.
        val capabilities = repository.capabilities(owner)
        val email = if (binding) repository.email(owner) else null
        update { copy(available = capabilities.emailRecovery, email = email) }
    }

    fun request(target: String, currentPassword: String = "") {
        if (!current() || state.value.loading) return
        val value = target.trim()
        val invalid = when {
            state.value.available != true -> "Восстановление по почте пока недоступно. Попробуйте позже."
            // Sending stays blocked until the later of the resend and throttle deadlines.
            clock() < maxOf(state.value.resendAt, state.value.retryAt) -> "Подождите минуту перед повторной отправкой"
            binding && !EmailRecoveryRules127.email(value) -> "Введите корректный адрес почты"
            !binding && (value.isBlank() || value.length > 254) -> "Введите логин, телефон или подтверждённую почту"
            binding && currentPassword.isEmpty() -> "Введите текущий пароль"
            else -> null
        }
        if (invalid != null) {
            update { copy(error = invalid) }
            return
        }
        // Taken before the network call, so expiry and resend count from the moment of sending,
        // not from the response.
        val requestedAt = clock()
        launchOperation(if (binding) "requestEmail" else "requestPassword") {
            val challenge = if (binding) repository.requestEmail(owner, value, currentPassword) else repository.requestPassword(owner, value)
            acceptChallenge(challenge, value, requestedAt)
        }
    }

    // Only challenges with the expected 10-minute lifetime and 1-minute resend delay are accepted.
    private fun acceptChallenge(challenge: RecoveryChallenge127, value: String, requestedAt: Long) {
        // The IOException reaches launchOperation's generic handler, which shows it through
        // recoveryError127.
        if (challenge.challengeId.isBlank() || challenge.expiresIn != 600 || challenge.resendAfter != 60) {
            throw IOException("invalid_recovery_challenge")
        }
        update {
            copy(
                step = RecoveryStep127.Code,
                target = value,
                challengeId = challenge.challengeId,
                expiresAt = requestedAt + 600_000L,
                resendAt = requestedAt + 60_000L,
            )
        }
    }

    fun confirm(code: String, newPassword: String = "", repeat: String = "") {
        if (!current() || state.value.loading) return
        val id = state.value.challengeId
        val invalid = when {
            // Throttling is checked before expiry, so a throttled user sees the wait message
            // first.
            clock() < state.value.retryAt -> "Слишком много попыток. Подождите минуту и повторите."
            id == null || clock() >= state.value.expiresAt -> "Код истёк. Запросите новый код."
            !EmailRecoveryRules127.code(code) -> "Введите код из 6 цифр"
            // In reset mode, the password rule's returned message becomes the error; null lets the
            // request through.
            !binding -> EmailRecoveryRules127.password(newPassword, repeat)
            else -> null
        }
        if (invalid != null) {
            update { copy(error = invalid) }
            return
        }
        launchOperation("confirm") {
            val email = if (binding) {
                // The id is never null here, because the check above already rejected null.
                val confirmed = repository.confirmEmail(owner, requireNotNull(id), code)
                if (!confirmed.ok || !EmailRecoveryRules127.email(confirmed.email)) throw IOException("invalid_recovery_response")
                RecoveryEmail127(confirmed.email, true)
            } else {
                val confirmed = repository.confirmPassword(owner, requireNotNull(id), code, newPassword)
                if (!confirmed.ok) throw IOException("invalid_recovery_response")
                null
            }
            // Reset mode yields null, so the earlier email is kept.
            update { copy(step = RecoveryStep127.Success, email = email ?: this.email, challengeId = null, expiresAt = 0L, target = "") }
        }
    }

    fun cancelForm() {
        // The serial is raised before cancelling, so the aborted job writes nothing; if the owner
        // changed, current has already reset the form.
        serial++
        work?.cancel()
        if (!current()) return
        // Availability, email and both deadlines survive, so cancelling cannot skip the resend or
        // throttle wait.
        update { EmailRecoveryState127(available = available, email = email, resendAt = resendAt, retryAt = retryAt, revision = revision + 1) }
    }
}
