/*
 * Session data sent with a report; toString is redacted so that printing the object does not show
 * the bearer token.
 */
package ru.garsario.garsario.core.update

data class InstallationSession077(val ownerKey: String, val loginEpoch: Long, val confirmationRevision: Long, val bearer: String) { override fun toString(): String = "InstallationSession077(redacted)" }
