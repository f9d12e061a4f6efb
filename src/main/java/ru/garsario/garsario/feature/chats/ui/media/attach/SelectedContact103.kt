/*
 * Holds a validated contact and renders it as vCard 3.0 text with CRLF line endings, escaped
 * values and lines folded by UTF-8 byte length.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

data class SelectedContact103(
    val name: String,
    val phone: String,
) {
    init {
        // A blank or overlong name, or a phone with control characters, makes construction throw
        // IllegalArgumentException.
        require(name.isNotBlank() && name.length <= 512)
        require(phone.isNotBlank() && phone.length <= 128 && phone.none(Char::isISOControl))
    }

    fun vcard(): String = listOf(
        "BEGIN:VCARD",
        "VERSION:3.0",
        "FN:${name.vcardEscaped()}",
        "N:;${name.vcardEscaped()};;;",
        "TEL;TYPE=CELL:${phone.vcardEscaped()}",
        "END:VCARD",
    ).joinToString("\r\n", postfix = "\r\n") { line ->
        // Folds each line at 75 UTF-8 bytes; continuation lines start with a space.
        buildString {
            var length = 0
            line.codePoints().forEach { codePoint ->
                val chunk = String(Character.toChars(codePoint))
                val bytes = chunk.encodeToByteArray().size
                if (length + bytes > 75) {
                    append("\r\n ")
                    // A continuation line starts with one space byte, so a 2-byte character that
                    // overflows a line gets length 3.
                    length = 1
                }
                append(chunk)
                length += bytes
            }
        }
    }

    /**
     * The backslash is replaced first so that backslashes added for newlines, semicolons and
     * commas are not doubled.
     */
    private fun String.vcardEscaped(): String =
        replace("\\", "\\\\")
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .replace("\n", "\\n")
            .replace(";", "\\;")
            .replace(",", "\\,")
}
