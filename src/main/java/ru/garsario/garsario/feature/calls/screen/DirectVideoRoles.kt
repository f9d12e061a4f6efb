package ru.garsario.garsario.feature.calls.screen

/** The roles the direct-call video tiles play. */
data class DirectVideoRoles(
    /** The full-screen tile. */
    val main: CallTile,
    /** The picture-in-picture tile; null when there is none. */
    val pip: CallTile?,
)
