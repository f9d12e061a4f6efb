/*
 * Turns call entries into display rows, merging each entry into the previous row when it matches
 * that row's first entry.
 */
package ru.garsario.garsario.feature.calls.log

import java.time.ZoneId

fun callsLogRows098(entries: List<CallLogEntry>, zone: ZoneId = ZoneId.systemDefault()): List<CallLogRow098> {
    val rows = mutableListOf<CallLogRow098>()
    // Only the last row is compared, so matching calls separated by another call stay in separate
    // rows.
    entries.forEach { entry ->
        val last = rows.lastOrNull()
        val previous = last?.entry
        // Consecutive calls of the same kind in the same chat on the same day collapse into one row.
        if (
            last != null &&
            previous != null &&
            previous.chatId == entry.chatId &&
            previous.video == entry.video &&
            previous.outgoing == entry.outgoing &&
            previous.missed == entry.missed &&
            previous.callerId == entry.callerId &&
            previous.createdAt.atZone(zone).toLocalDate() == entry.createdAt.atZone(zone).toLocalDate()
        ) {
            // The row keeps its first entry; only the count grows.
            rows[rows.lastIndex] = last.copy(count = last.count + 1)
        } else {
            rows += CallLogRow098(entry = entry)
        }
    }
    return rows
}
