package ru.garsario.garsario.feature.chats.ui.list

/** Combines a string map and a string set into a pair. */
class MapSetPair {
    /**
     * Labels go first and pinned ids second; the instance holds no state.
     */
    suspend operator fun invoke(
        labels: Map<String, String>,
        pinned: Set<String>,
    ): Pair<Map<String, String>, Set<String>> = labels to pinned
}
