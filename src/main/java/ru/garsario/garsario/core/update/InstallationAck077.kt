/*
 * Holds an acknowledgement's sequence number, report time and freshness deadline.
 */
package ru.garsario.garsario.core.update

import java.time.Instant

data class InstallationAck077(
    val sequence: Long,
    val reportedAt: Instant,
    val freshUntil: Instant,
)
