/*
 * Puts the counts and a string map into one pair.
 */
package ru.garsario.garsario.feature.chats.ui.info

private fun pairCountsWithMap(
    counts: ChatInfoViewModel.Counts,
    map: Map<String, String>,
): Pair<ChatInfoViewModel.Counts, Map<String, String>> = counts to map
