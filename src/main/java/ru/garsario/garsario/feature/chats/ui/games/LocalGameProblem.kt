/*
 * Pairs a message with an optional LocalGameCommand held as retry, null by default.
 */
package ru.garsario.garsario.feature.chats.ui.games

internal data class LocalGameProblem(
    val message: String,
    val retry: LocalGameCommand? = null,
)
