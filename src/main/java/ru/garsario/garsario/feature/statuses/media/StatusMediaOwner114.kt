/*
 * Identifies a media owner and rejects a blank ownerId or a negative authGeneration.
 */
package ru.garsario.garsario.feature.statuses.media

data class StatusMediaOwner114(val ownerId: String, val authGeneration: Long) {
    init { require(ownerId.isNotBlank() && authGeneration >= 0L) }
}
