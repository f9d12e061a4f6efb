/*
 * Checks media references and turns accepted ones into absolute URLs. validate takes a path
 * starting with /uploads/ or an https URL on one of four listed hosts, strips the host, allows
 * only a v=<number> query, and decodes each segment to reject characters outside letters, digits
 * and ._~-. Any failure throws IllegalArgumentException; success returns the input unchanged.
 * renderUrl validates first, then prefixes relative paths with the API base URL.
 */
package ru.garsario.garsario.core.config

object OrderedMediaUri076 {
    private val authority = Regex("^https://(?:backend\\.example|brand\\.example|www\\.brand\\.example|api\\.product\\.example)(?::443)?(/uploads/.*)$", RegexOption.IGNORE_CASE)
    private val version = Regex("^v=(?:0|[1-9][0-9]{0,18})$")

    private fun bad(): Nothing = throw IllegalArgumentException("ordered_item_unsupported")
    private fun safe(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in "._~-"

    // Accepts only upload paths (relative or on a known host) whose decoded segments use unreserved characters.
    fun validate(raw: String): String {
        // Only printable ASCII from '!' to '~' passes, so spaces and non-ASCII text fail before
        // any parsing.
        if (raw.isEmpty() || raw.length > 2048 || raw.any { it !in '!'..'~' }) bad()
        var relative = if (raw.startsWith("/uploads/")) raw else authority.matchEntire(raw)?.groupValues?.get(1) ?: bad()
        if (!relative.startsWith("/uploads/")) bad()
        val query = relative.indexOf('?')
        if (query >= 0) {
            if (!version.matches(relative.substring(query + 1))) bad()
            relative = relative.substring(0, query)
        }
        relative.removePrefix("/uploads/").split('/').forEach { segment ->
            if (segment.isEmpty()) bad()
            val decoded = StringBuilder()
            var index = 0
            while (index < segment.length) {
                val one = if (segment[index] == '%') {
                    if (index + 2 >= segment.length) bad()
                    val pair = segment.substring(index + 1, index + 3)
                    pair.toIntOrNull(16) ?: bad()
                    // toIntOrNull also accepts a sign, as in "+1", so each character must be a hex
                    // digit.
                    if (!pair.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) bad()
                    index += 3
                    pair.toInt(16).toChar()
                } else {
                    segment[index++]
                }
                if (!safe(one)) bad()
                decoded.append(one)
            }
            // This runs after decoding, so "%2e%2e" is rejected as "..", while "%2F" already fails
            // in safe.
            if (decoded.toString() == "." || decoded.toString() == "..") bad()
        }
        return raw
    }

    fun renderUrl(raw: String): String {
        val value = validate(raw)
        return if (value.startsWith("/uploads/")) "${AppConfig.API_BASE_URL}$value" else value
    }
}
