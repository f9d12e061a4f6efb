/*
 * What an avatar tap opens: chat, a viewer starting at index first, or a choice.
 */
package ru.garsario.garsario.feature.statuses.data

sealed interface StatusAvatarDecision093 {
    data object Chat : StatusAvatarDecision093
    data class Viewer(val items: List<StatusItem>, val first: Int) : StatusAvatarDecision093
    data class Choice(val items: List<StatusItem>) : StatusAvatarDecision093
}
