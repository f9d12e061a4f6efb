package ru.garsario.garsario.core.runtime

import java.security.MessageDigest

internal fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }

/**
 * Only 256 KiB chunks are accepted. Offset must lie in 0..size and be a multiple of 262 144, or
 * equal size.
 */
internal fun validOffset(offset: Long, size: Long, chunk: Int): Boolean =
    chunk == 256 * 1024 && offset in 0L..size && (offset == size || offset % chunk == 0L)
