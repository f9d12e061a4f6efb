/*
 * Builds a comparator that orders pairs by their Long first value, largest first.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

private fun <T> DescendingByPairFirst(): Comparator<Pair<Long, T>> = compareByDescending { it.first }
