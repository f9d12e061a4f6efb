/*
 * Checks a report about one installation and turns it into a JSON object. The report covers the
 * app version, release channel, OS, device model and three permission states. The data class only
 * holds the raw values. body() runs every check with require, which throws
 * IllegalArgumentException at the first rule that fails, so no JSON is built from input that
 * breaks a rule. toString prints none of the fields.
 */
package ru.garsario.garsario.core.update

import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlin.text.Regex

data class InstallationSnapshot077(
    val installationId: String, val sequence: Long, val versionName: String?, val versionCode: Int?,
    val channel: String, val osVersion: String?, val deviceModel: String? = null,
    val notifications: String = "unknown", val camera: String = "unknown", val microphone: String = "unknown"
) {
    override fun toString() = "InstallationSnapshot077(redacted)"

    fun body(): JsonObject {
        val uuid = UUID.fromString(installationId)
        // UUID.fromString throws on malformed text. Comparing its output with the input rejects
        // non-canonical forms such as uppercase hex, because toString writes lowercase. The
        // version and variant checks accept only random RFC 4122 ids.
        require(uuid.toString() == installationId && uuid.version() == 4 && uuid.variant() == 2)
        // The upper bound 9_007_199_254_740_992 is 2^53, so any accepted sequence fits exactly in
        // a double-precision JSON number; 0 and negative values fail.
        require(sequence.let { it in 1 until 9_007_199_254_740_992 })
        // versionName and versionCode must both be present or both be null.
        require((versionName == null) == (versionCode == null))
        // For example, "1.2.3" passes, while "1" fails because at least one dot is required; at
        // most four numeric parts are allowed.
        versionName?.let { require(Regex("[0-9]{1,5}(\\.[0-9]{1,5}){1,3}").matches(it)) }
        versionCode?.let { require(it > 0) }
        require(channel in setOf("site", "play", "unknown"))
        osVersion?.let { require(Regex("[0-9A-Za-z._-]{1,32}").matches(it)) }
        deviceModel?.let { require(Regex("[0-9A-Za-z,._-]{1,64}").matches(it)) }
        require(notifications in setOf("unknown", "notDetermined", "denied", "authorized", "provisional", "ephemeral", "unsupported"))
        val capture = setOf("unknown", "notDetermined", "denied", "restricted", "authorized", "unsupported")
        require(camera in capture && microphone in capture)
        return buildJsonObject {
            put("schemaVersion", 1); put("installationId", installationId); put("reportSequence", sequence)
            // Null values are written as JsonNull, so every key appears in the output.
            put("platform", "android"); put("versionName", versionName?.let(::JsonPrimitive) ?: JsonNull)
            put("versionCode", versionCode?.let(::JsonPrimitive) ?: JsonNull); put("channel", channel)
            put("osVersion", osVersion?.let(::JsonPrimitive) ?: JsonNull); put("deviceModel", deviceModel?.let(::JsonPrimitive) ?: JsonNull)
            putJsonObject("capabilities") { put("schemaVersion", 1); putJsonArray("supported") { add("clientVersion.v1"); add("installationMetadata.v1") } }
            putJsonObject("permissions") {
                put("notifications", notifications)
                put("camera", camera)
                put("microphone", microphone)
            }
        }
    }
}
