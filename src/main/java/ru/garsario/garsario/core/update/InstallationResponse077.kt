/*
 * Server reply to a report, with its outcome, an optional retry delay in seconds and an optional
 * acknowledgement.
 */
package ru.garsario.garsario.core.update

data class InstallationResponse077(val result: InstallationResult077, val retryAfterSeconds: Long? = null, val ack: InstallationAck077? = null)
