/*
 * Holds one chat attachment's metadata and converts it to and from kotlinx.serialization JSON
 * objects. toJson writes only the fields that are set, and toStorageJson103 adds a local voice key
 * for audio on top of it. fromJson reads the same keys back with defaults and range checks, and
 * fromStorageJson103 re-reads that key with its own checks. Contact name and phones go through
 * ContactMetadata110.clean in both directions.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

data class Attachment(
    val kind: String,
    val url: String,
    val name: String? = null,
    val size: Long? = null,
    val mime: String? = null,
    val durationMs: Long? = null,
    val waveform: List<Double>? = null,
    val listenedBy: List<String> = emptyList(),
    val width: Int? = null,
    val height: Int? = null,
    val thumbUrl: String? = null,
    val localVoiceKey103: String? = null,
    val contactName: String? = null,
    val contactPhones: List<String>? = null,
) {
    val isLocal: Boolean get() = url.startsWith(LOCAL_FILE_PREFIX)
    val localPath: String? get() = if (isLocal) url.removePrefix(LOCAL_FILE_PREFIX) else null
    internal val contactMetadata110: ContactMetadata110?
        get() = ContactMetadata110.clean(kind, contactName, contactPhones)

    fun toJson(): JsonObject = buildJsonObject {
        put("kind", kind)
        put("url", url)
        name?.let { put("name", it) }
        size?.let { put("size", it) }
        mime?.let { put("mime", it) }
        durationMs?.let { put("durationMs", it) }
        waveform?.let { w -> put("waveform", JsonArray(w.map { JsonPrimitive(it) })) }
        if (listenedBy.isNotEmpty()) {
            put("listenedBy", JsonArray(listenedBy.map { JsonPrimitive(it) }))
        }
        width?.let { put("width", it) }
        height?.let { put("height", it) }
        thumbUrl?.let { put("thumbUrl", it) }
        // Both contact keys come from the cleaned metadata rather than the raw fields, and neither
        // is written when clean returns null.
        contactMetadata110?.let { contact ->
            put("contactName", contact.name)
            put("contactPhones", JsonArray(contact.phones.map(::JsonPrimitive)))
        }
    }

    /**
     * The extra key is added only when kind is "audio" and the key is non-null; otherwise the
     * result has the same entries as toJson.
     */
    fun toStorageJson103(): JsonObject = JsonObject(
        toJson() + localVoiceKey103
            ?.takeIf { kind == "audio" }
            ?.let { mapOf("localVoiceKey103" to JsonPrimitive(it)) }.orEmpty(),
    )

    companion object {
        const val LOCAL_FILE_PREFIX = "file://"

        // A missing kind becomes "file" and a missing url becomes an empty string; non-numeric
        // waveform entries and non-string listenedBy entries are dropped.
        fun fromJson(j: JsonObject): Attachment = Attachment(
            kind = j.str("kind") ?: "file",
            url = j.str("url") ?: "",
            name = j.str("name"),
            size = j.long("size"),
            mime = j.str("mime"),
            durationMs = j.long("durationMs"),
            waveform = (j["waveform"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull },
            listenedBy = (j["listenedBy"] as? JsonArray)
                ?.mapNotNull { element -> (element as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
                .orEmpty(),
            width = j.long("width").dimension(),
            height = j.long("height").dimension(),
            thumbUrl = j.str("thumbUrl")?.takeIf(String::isNotBlank),
            contactName = j.contactMetadata110?.name,
            contactPhones = j.contactMetadata110?.phones,
        )

        fun fromStorageJson103(j: JsonObject): Attachment = fromJson(j).let { attachment ->
            attachment.copy(
                localVoiceKey103 = j.str("localVoiceKey103")
                    ?.takeIf {
                        // The stored key is kept only for audio, must start with "local_" and be
                        // at most 4096 characters, otherwise it becomes null.
                        attachment.kind == "audio" && it.startsWith("local_") && it.length <= 4096
                    },
            )
        }

        private const val MAX_DIMENSION = 100_000L
        // Keeps sizes from 1 to 100000, so 1920 stays 1920 while 0 or 200000 becomes null.
        private fun Long?.dimension(): Int? = this?.takeIf { it in 1..MAX_DIMENSION }?.toInt()

        // Reads at most the first 8 phone entries and skips non-string ones before handing them to
        // clean.
        private val JsonObject.contactMetadata110: ContactMetadata110?
            get() = ContactMetadata110.clean(
                str("kind") ?: "file",
                str("contactName"),
                (this["contactPhones"] as? JsonArray)
                    ?.take(8)
                    ?.mapNotNull { element -> (element as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content },
            )
    }
}
