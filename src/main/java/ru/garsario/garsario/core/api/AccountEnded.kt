package ru.garsario.garsario.core.api

/**
 * An account enforcement end (401 deleted / 403 banned) caught on an authorized request,
 * with the snapshot that was cleared and the snapshot the server rejected.
 */
data class AccountEnded(
    val reason: SessionEnd,
    val serverMessage: String?,
    val cleared: TokenSnapshot? = null,
    val retired: TokenSnapshot? = null,
)
