/*
 * Serializable acknowledgment with a registration id, sequence and sound, whose toString hides all
 * field values.
 */
package ru.garsario.garsario.core.update

import kotlinx.serialization.Serializable

@Serializable
data class InstallationPushAck077(
    val registrationId: String,
    val sequence: Long,
    val messageSound: String,
) {
    override fun toString(): String = "InstallationPushAck077(redacted)"
}
