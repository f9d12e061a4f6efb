@file:JvmName("LauncherToolKt")

package ru.garsario.garsario.core.badge

import java.util.Collections

/** Ставит рабочий стол по умолчанию в начало списка; если это запасной экран настроек, порядок не меняется. */
fun orderDefaultFirst(list: List<HomeActivity>, defaultHome: HomeActivity?): List<HomeActivity> {
    // The same list instance is returned unchanged when it is empty or the default is the settings
    // fallback.
    if (list.isEmpty() || defaultHome?.isFallbackHome == true) return list
    val ordered = list.toMutableList()
    // Если рабочий стол по умолчанию не найден, первый элемент остаётся на месте.
    val defaultIndex = ordered.indexOfFirst { it == defaultHome }.takeIf { it >= 0 } ?: 0
    // This is a swap, not a move: [A, B, C] with default C gives [C, B, A]. An index of 0 swaps
    // the element with itself.
    Collections.swap(ordered, 0, defaultIndex)
    return ordered
}
