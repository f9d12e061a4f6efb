/*
 * Supplies the compression level for status videos, always Medium.
 */
package ru.garsario.garsario.feature.statuses.media

object StatusCompression114 {
    val recommendedLevel: CompressLevel
        get() = CompressLevel.Medium
}
