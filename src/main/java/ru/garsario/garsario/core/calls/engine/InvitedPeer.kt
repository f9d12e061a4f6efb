package ru.garsario.garsario.core.calls.engine

/**
 * waitMs defaults to 45,000 ms, that is 45 seconds.
 */
data class InvitedPeer(
    val id: String,
    val name: String,
    val avatarUrl: String? = null,
    val declined: Boolean = false,
    val noAnswer: Boolean = false,
    val waitMs: Long = 45_000L,
    /**
     * The revision of the currently-active invite for this peer. Null when not observed.
     */
    val inviteRevision: Long? = null,
)
