package ru.garsario.garsario.core.update

import java.io.File

/**
 * Identity of a partially downloaded file: URL, server validator and total
 * size, stored one value per line. `validator` may be null.
 */
internal data class PartMeta(
    val url: String,
    val validator: String?,
    val total: Long,
    // Origin of the transport that served the file.
    val transportOrigin: String? = null,
) {
    companion object {
        /**
         * A missing or unreadable file yields null. A missing or non-numeric total becomes -1, and
         * empty lines become null.
         */
        fun read(f: File): PartMeta? = try {
            if (!f.exists()) null else f.readLines().let {
                PartMeta(it[0], it.getOrNull(1)?.ifEmpty { null },
                    it.getOrNull(2)?.toLongOrNull() ?: -1, it.getOrNull(3)?.ifEmpty { null })
            }
        } catch (_: Exception) { null }
        fun write(f: File, m: PartMeta) {
            // Null fields are written as empty lines. Write failures are ignored.
            try { f.writeText("${m.url}\n${m.validator ?: ""}\n${m.total}\n${m.transportOrigin ?: ""}\n") } catch (_: Exception) {}
        }
    }
}
