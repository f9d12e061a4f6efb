/*
 * Server reply to a binding request; toString hides every identifier, so logging an ack reveals
 * none of them.
 */
package ru.garsario.garsario.core.push

import kotlinx.serialization.Serializable

@Serializable
data class PushBindingAck128(
    val v: Int,
    val ready: Boolean,
    val recipientId: String,
    val recipientSessionId128: String,
    val installationAssociationId128: String,
    val deviceId128: String
) {
    override fun toString(): String = "PushBindingAck128(redacted)"
}
