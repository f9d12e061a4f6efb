/*
 * Carries a push registration. wire validates every field, then emits JSON with schemaVersion 1
 * and platform android. toString hides the values.
 */
package ru.garsario.garsario.core.update

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
data class InstallationPushBody077(
    val installationId: String,
    val registrationSequence: Long,
    val registrationId: String,
    val fcmToken: String,
    val messageSound: String? = null,
) {
    /**
     * The first failing require throws IllegalArgumentException, so invalid fields never reach the
     * JSON.
     */
    fun wire(): JsonObject {
        require(canonicalPushUuid077(installationId) && canonicalPushUuid077(registrationId))
        // The upper bound 2^53 - 1 is the largest integer a double holds exactly; zero fails.
        require(registrationSequence in 1..(1L shl 53) - 1)
        // The token must be printable ASCII only, space through tilde, and 1 to 512 characters
        // long.
        require(fcmToken.length in 1..512 && fcmToken.all { it.code in 0x20..0x7e })
        require(messageSound == null || messageSound in setOf("default", "silent", "msg_received.caf"))
        return buildJsonObject {
            put("schemaVersion", 1)
            put("installationId", installationId)
            put("registrationSequence", registrationSequence)
            put("registrationId", registrationId)
            put("fcmToken", fcmToken)
            put("platform", "android")
            // A null sound omits the key rather than writing JSON null.
            if (messageSound != null) put("messageSound", messageSound)
        }
    }
    override fun toString(): String = "InstallationPushBody077(redacted)"
}
