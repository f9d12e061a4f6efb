/*
 * Pairs a push outcome with an optional acknowledgement and an optional retry delay in seconds;
 * both default to null.
 */
package ru.garsario.garsario.core.update

data class InstallationPushResponse077(
    val result: InstallationPushResult077,
    val ack: InstallationPushAck077? = null,
    val retryAfterSeconds: Long? = null,
)
