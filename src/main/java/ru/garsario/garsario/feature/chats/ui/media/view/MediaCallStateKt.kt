/*
 * Formats milliseconds as m:ss and clamps negatives to zero, so 65,500 ms gives 1:05.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

fun clipTime(ms: Long): String {
    val total = ms.coerceAtLeast(0) / 1000
    return "%d:%02d".format(total / 60, total % 60)
}
