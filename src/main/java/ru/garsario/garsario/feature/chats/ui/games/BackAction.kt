/*
 * Wraps the view model's back call as a no-argument callback.
 */
package ru.garsario.garsario.feature.chats.ui.games

private class BackAction(private val viewModel: ChatGamesViewModel) : () -> Unit {
    override fun invoke() { viewModel.back() }
}
