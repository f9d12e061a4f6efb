package ru.garsario.garsario.feature.chats.data

import android.webkit.MimeTypeMap
import javax.inject.Singleton
import kotlin.random.Random
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import retrofit2.HttpException
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Singleton
class ChatOutbox : SessionHooks {

    /** Outcome of a single send attempt. */
    private interface Outcome {
        data object Sent : Outcome
        data object NetworkFailed : Outcome
        data class Refused(val note: String) : Outcome
        data object LostFile : Outcome
    }

    companion object {
        private const val FILE_LOST_NOTE =
            "Файл не дождался отправки — телефон его удалил. " +
                "Запишите или выберите, пожалуйста, ещё раз."

        /** Appends the note that the file to send is gone. */
        fun lostFileNote(text: String?): String = withNote(text, FILE_LOST_NOTE)

        /** Append a note, not duplicating it and not leaving a leading blank line. */
        fun withNote(text: String?, note: String): String {
            val base = text ?: ""
            return when {
                // An exact trailing match returns the text unchanged, so calling this twice, e.g.
                // lostFileNote on an already-noted text, still leaves one note.
                base.endsWith(note) -> base
                base.isEmpty() -> note
                else -> "$base\n\n$note"
            }
        }

        /**
         * Maps a send error to the user-readable [Outcome.Refused] note, or null
         * when the error is not treated as a refusal.
         */
        fun serverRefused(e: Throwable): String? {
            // Non-HTTP errors, such as I/O failures, are never treated as refusals.
            val http = e as? HttpException ?: return null
            return when (http.code()) {
                // 403 and 413 are matched before the general 4xx range so they get their own
                // notes.
                403 -> "Отправить не удалось: нет доступа к этому чату."
                413 -> "Файл слишком большой для отправки. Выберите, пожалуйста, файл поменьше."
                in 400..499 -> when (http.code()) {
                    // These 4xx codes yield null, so they are not reported as refusals.
                    401, 408, 429 -> null
                    else -> "Отправить не удалось — сообщение не приняли. Попробуйте отправить заново."
                }
                else -> null
            }
        }

        /** Build the JSON body of a send request. */
        fun sendBody(
            text: String?,
            attachments: List<Attachment>,
            replyToId: String?,
            forwardedFrom: String?,
            clientId: String?,
        ): JsonObject = buildJsonObject {
            // Empty text is omitted rather than sent as "".
            if (!text.isNullOrEmpty()) put("text", text)
            if (attachments.isNotEmpty()) {
                put("attachments", JsonArray(attachments.map { it.toJson() }))
            }
            if (replyToId != null) put("replyToId", replyToId)
            if (forwardedFrom != null) put("forwardedFrom", forwardedFrom)
            // An empty clientId is left out of the body like a null one.
            if (!clientId.isNullOrEmpty()) put("clientId", clientId)
        }

        /**
         * Milliseconds scaled by 1000 plus the microsecond digits of nanoTime, e.g. 5 ms and
         * nanoTime 2_345_678 give 5345, then a random suffix below 2^32.
         */
        fun newLocalId(): String =
            "local_" + (System.currentTimeMillis() * 1000 + System.nanoTime() / 1000 % 1000) +
                "_" + Random.nextLong(1L shl 32)

        /** Merge the server's upload descriptor into [a]. */
        fun uploadedAttachment(a: Attachment, d: JsonObject): Attachment {
            // Pixel dimensions are accepted only within [1, 100_000]; unless both
            // are valid, the attachment's own dimensions are kept.
            val rawW = d.long("width")?.takeIf { it in 1L..100_000L }?.toInt()
            val rawH = d.long("height")?.takeIf { it in 1L..100_000L }?.toInt()
            // Width and height are taken as a pair, so one valid server dimension never mixes with
            // a local one.
            val (w, h) = if (rawW != null && rawH != null) rawW to rawH else a.width to a.height
            return Attachment(
                kind = a.kind,
                url = d.str("url") ?: "",
                name = a.name ?: d.str("name"),
                // Without a server size, only a local audio attachment keeps its own
                // positive size, and only when the descriptor has no "size" key.
                size = d.long("size") ?: a.size?.takeIf {
                    a.kind == "audio" && a.isLocal && "size" !in d && it > 0
                },
                mime = d.str("mime"),
                durationMs = a.durationMs ?: d.long("durationMs")?.takeIf { it > 0 },
                waveform = a.waveform,
                width = w,
                height = h,
                thumbUrl = d.str("thumbUrl")?.takeIf { it.isNotBlank() },
                contactName = a.contactMetadata110?.name,
                contactPhones = a.contactMetadata110?.phones,
            )
        }

        /** Guesses a MIME type from the file name's extension. */
        private fun guessMime(name: String): String? =
            MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
    }
}
