/*
 * Holds the frequent and recent chat lists shown for sharing.
 */
package ru.garsario.garsario.feature.share

import ru.garsario.garsario.feature.chats.data.ChatSummary

data class ShareSections(val frequent: List<ChatSummary>, val recent: List<ChatSummary>) {
    /**
     * Builds a new list on each read, with frequent entries before recent ones.
     */
    val all: List<ChatSummary> get() = frequent + recent
}
