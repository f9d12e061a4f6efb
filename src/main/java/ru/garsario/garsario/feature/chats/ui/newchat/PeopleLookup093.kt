/*
 * Holds the people found by one lookup and any error it hit.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

data class PeopleLookup093(
    val people: List<UserPick>,
    val error: Exception? = null,
)
