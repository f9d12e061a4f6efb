/*
 * Ranks link grades by severity so that two grades can be merged into the worse one. It also
 * builds short initials from a display name by taking the first grapheme cluster of at most two
 * whitespace-separated words.
 */
package ru.garsario.garsario.feature.calls.screen.link

import java.text.BreakIterator

import ru.garsario.garsario.core.util.DartCompat

/**
 * Unknown ranks above Ringing but below Weak, so merging Ringing with Unknown gives Unknown.
 */
fun LinkGrade.severity(): Int = when (this) {
    LinkGrade.Good -> 0
    LinkGrade.Ringing -> 1
    LinkGrade.Unknown -> 2
    LinkGrade.Weak -> 3
    LinkGrade.Broken -> 4
}

/**
 * On equal severity the first argument wins.
 */
fun worst(a: LinkGrade, b: LinkGrade): LinkGrade =
    if (a.severity() >= b.severity()) a else b

/**
 * For "x yz w" the result is "XY"; a null, empty or whitespace-only name yields "?".
 */
fun initialsOf(name: String?): String {
    val words = splitWords(DartCompat.trim(name ?: ""))
    val parts = ArrayList<String>()
    for (word in words) {
        val first = firstGrapheme(word)
        if (DartCompat.trim(first).isNotEmpty()) {
            parts.add(first.uppercase())
        }
        if (parts.size == 2) break
    }
    return if (parts.isEmpty()) "?" else parts.joinToString("")
}

/** Разбивает строку на слова по пробельным символам, пустые куски пропускаются. */
private fun splitWords(s: String): List<String> {
    val words = ArrayList<String>()
    val builder = StringBuilder()
    for (ch in s) {
        if (DartCompat.isWhitespace(ch)) {
            if (builder.isNotEmpty()) words.add(builder.toString())
            builder.setLength(0)
        } else {
            builder.append(ch)
        }
    }
    if (builder.isNotEmpty()) words.add(builder.toString())
    return words
}

/** Первая пользовательская буква строки (кластер графем); для пустой строки — пустая строка. */
fun firstGrapheme(s: String): String {
    if (s.isEmpty()) return ""
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(s)
    val end = iterator.next()
    // Takes one char when the iterator reports no positive boundary.
    return s.substring(0, if (end == BreakIterator.DONE || end <= 0) 1 else end)
}
