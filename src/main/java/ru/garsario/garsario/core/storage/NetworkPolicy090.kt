/*
 * Holds the auto-download rules for one network: a master switch, per-kind switches and a byte cap
 * that defaults to 5 MiB. kindAllowed reads the switch for a MediaKind090, and withKind returns a
 * copy with only that switch changed.
 */
package ru.garsario.garsario.core.storage

data class NetworkPolicy090(
    val enabled: Boolean = true,
    val photo: Boolean = true,
    val voice: Boolean = true,
    val video: Boolean = false,
    val files: Boolean = false,
    val maxBytes: Long = 5 * MIB090,
) {
    fun kindAllowed(kind: MediaKind090): Boolean = when (kind) {
        MediaKind090.Photo -> photo
        MediaKind090.Voice -> voice
        MediaKind090.Video -> video
        MediaKind090.Files -> files
    }

    fun withKind(kind: MediaKind090, allowed: Boolean): NetworkPolicy090 = when (kind) {
        MediaKind090.Photo -> copy(photo = allowed)
        MediaKind090.Voice -> copy(voice = allowed)
        MediaKind090.Video -> copy(video = allowed)
        MediaKind090.Files -> copy(files = allowed)
    }

}
