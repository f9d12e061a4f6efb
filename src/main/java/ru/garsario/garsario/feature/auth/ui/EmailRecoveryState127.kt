/*
 * Immutable snapshot of the email recovery form: tri-state availability, loading flag, step,
 * addresses, challenge id, expiry, resend and retry times, error text and revision.
 */
package ru.garsario.garsario.feature.auth.ui

import ru.garsario.garsario.feature.auth.data.RecoveryEmail127

/** Данные восстановления скрыты в toString. */
data class EmailRecoveryState127(
    val available: Boolean? = null,
    val loading: Boolean = false,
    val step: RecoveryStep127 = RecoveryStep127.Address,
    val email: RecoveryEmail127? = null,
    val target: String = "",
    val challengeId: String? = null,
    val expiresAt: Long = 0L,
    val resendAt: Long = 0L,
    val retryAt: Long = 0L,
    val error: String? = null,
    val revision: Long = 0L
) {
    /**
     * Replaces the generated toString, so no field value appears in string output.
     */
    override fun toString(): String = "EmailRecoveryState127(redacted)"
}
