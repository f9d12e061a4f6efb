/*
 * Recognises vCard attachments and turns a small vCard into a name and a phone.
 * readContactPreview103 reads at most the byte limit from a stream and decodes it strictly as
 * UTF-8. parseContactPreview103 then unfolds lines, requires one BEGIN/END pair and takes the
 * first usable FN, N and TEL. The private helpers unescape values and clean them for display. Any
 * breach of a limit or of the format gives null rather than a partial preview.
 */
@file:JvmName("ContactPreview103Kt")

package ru.garsario.garsario.feature.chats.ui.media.view

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import ru.garsario.garsario.feature.chats.data.Attachment

/**
 * One limit serves as both the stream byte cap and the parsed-text cap.
 */
const val CONTACT_PREVIEW_MAX_BYTES103 = 16 * 1024

fun metadataContactPreview110(att: Attachment): ContactPreview103? =
    att.contactMetadata110?.let { ContactPreview103(it.name, it.phones) }

fun isContactAttachment103(att: Attachment): Boolean {
    // Oversized fields are rejected before any other check.
    if (att.url.length > 4_096 || (att.name?.length ?: 0) > 1_024 || (att.mime?.length ?: 0) > 256) return false
    if (!att.kind.equals("file", ignoreCase = true)) return false
    // Attachment metadata alone is enough, whatever the MIME type or name.
    if (metadataContactPreview110(att) != null) return true
    val mediaType = att.mime?.substringBefore(';')?.trim()?.lowercase()
    if (mediaType in setOf("text/vcard", "text/x-vcard", "application/vcard")) return true
    // text/directory counts only with a profile=vcard parameter.
    if (mediaType == "text/directory" &&
        att.mime?.contains("profile=vcard", ignoreCase = true) == true
    ) {
        return true
    }
    // Query and fragment are cut off, so "card.vcf?x=1" still matches.
    val displayName = listOfNotNull(att.name, att.url.substringBefore('?').substringBefore('#'))
    return displayName.any { it.endsWith(".vcf", ignoreCase = true) }
}

fun readContactPreview103(input: InputStream): ContactPreview103? {
    // One extra byte lets an oversized input be detected without reading it all.
    val buffer = ByteArray(CONTACT_PREVIEW_MAX_BYTES103 + 1)
    var size = 0
    while (size < buffer.size) {
        val read = input.read(buffer, size, buffer.size - size)
        if (read < 0) break
        // A zero-length bulk read falls back to a single-byte read so the loop keeps making
        // progress.
        if (read == 0) {
            val byte = input.read()
            if (byte < 0) break
            buffer[size++] = byte.toByte()
        } else {
            size += read
        }
    }
    // Reaching 16385 bytes means the input is over the limit.
    if (size > CONTACT_PREVIEW_MAX_BYTES103) return null
    val text = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(buffer, 0, size)).toString()
    } catch (_: CharacterCodingException) {
        return null
    }
    return parseContactPreview103(text)
}

fun parseContactPreview103(text: String): ContactPreview103? {
    // The character count is checked first so very long text is never encoded.
    if (text.length > CONTACT_PREVIEW_MAX_BYTES103 ||
        text.toByteArray(Charsets.UTF_8).size > CONTACT_PREVIEW_MAX_BYTES103
    ) {
        return null
    }
    val logicalLines = text.removePrefix("\uFEFF")
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .split('\n')
    // Blank lines count towards this cap too.
    if (logicalLines.size > 512) return null
    // Lines starting with a space or tab continue the previous line.
    val unfolded = mutableListOf<String>()
    for (line in logicalLines) {
        if (line.startsWith(' ') || line.startsWith('\t')) {
            // A continuation before any content line makes the card invalid.
            if (unfolded.isEmpty()) return null
            // Only the single folding space or tab is dropped.
            unfolded[unfolded.lastIndex] += line.drop(1)
        } else if (line.isNotEmpty()) {
            unfolded += line
        }
    }
    // Exactly one BEGIN and one END, in first and last place, so nested or concatenated cards are
    // refused.
    if (unfolded.firstOrNull()?.uppercase() != "BEGIN:VCARD" ||
        unfolded.lastOrNull()?.uppercase() != "END:VCARD" ||
        unfolded.count { it.equals("BEGIN:VCARD", ignoreCase = true) } != 1 ||
        unfolded.count { it.equals("END:VCARD", ignoreCase = true) } != 1
    ) {
        return null
    }
    var fullName: String? = null
    var structuredName: String? = null
    var phone: String? = null
    for (line in unfolded.drop(1).dropLast(1)) {
        val separator = line.indexOf(':')
        // A line without a colon or with an empty key fails the whole card.
        if (separator < 1) return null
        val key = line.substring(0, separator).uppercase()
        // "item1.TEL;TYPE=CELL" yields "TEL": parameters and group prefix are stripped.
        val property = key.substringBefore(';').substringAfterLast('.')
        if (property !in setOf("FN", "N", "TEL")) continue
        // && binds tighter than ||, so any ENCODING is refused, while CHARSET is refused only when
        // it is not UTF-8.
        if (key.contains("ENCODING=") ||
            key.contains("CHARSET=") && !key.contains("CHARSET=UTF-8")
        ) {
            return null
        }
        val value = line.substring(separator + 1)
        // Only the first value of each property is kept; later duplicates are ignored.
        when (property) {
            "FN" -> if (fullName == null) fullName = unescapeContact(value).contactDisplay(512)
            "N" -> if (structuredName == null) structuredName = splitContactName(value)
                .filter(String::isNotBlank)
                .joinToString(" ")
                .contactDisplay(512)
            "TEL" -> if (phone == null) {
                phone = unescapeContact(value)
                    .replace(Regex("^tel:", RegexOption.IGNORE_CASE), "")
                    .contactDisplay(128)
            }
        }
    }
    // FN wins over N; without a name or a phone there is no preview.
    val name = fullName ?: structuredName ?: return null
    return ContactPreview103(name = name, phone = phone ?: return null)
}

/**
 * Values over maxLength become null; control and format characters become spaces, and blank
 * results become null.
 */
private fun String.contactDisplay(maxLength: Int): String? =
    takeIf { it.length <= maxLength }
        ?.map { if (it.isISOControl() || it.category == CharCategory.FORMAT) ' ' else it }
        ?.joinToString("")
        ?.trim()
        ?.takeIf(String::isNotBlank)

/**
 * A backslash before n or N yields a newline, otherwise the next character is kept literally; a
 * trailing lone backslash is preserved.
 */
private fun unescapeContact(value: String): String = buildString {
    var escaped = false
    for (character in value) {
        if (escaped) {
            append(if (character == 'n' || character == 'N') '\n' else character)
            escaped = false
        } else if (character == '\\') {
            escaped = true
        } else {
            append(character)
        }
    }
    if (escaped) append('\\')
}

/**
 * Splits on unescaped semicolons, so "Doe;John\;Jr" gives ["Doe", "John;Jr"].
 */
private fun splitContactName(value: String): List<String> {
    val parts = mutableListOf<String>()
    val current = StringBuilder()
    var escaped = false
    fun flush() {
        parts += unescapeContact(current.toString())
        current.setLength(0)
    }
    for (character in value) {
        when {
            character == ';' && !escaped -> flush()
            else -> current.append(character)
        }
        // An escaped backslash does not escape what follows, so "\\;" still splits.
        escaped = character == '\\' && !escaped
    }
    // Flushes the last component; empty components are filtered out by the caller.
    flush()
    return parts
}
