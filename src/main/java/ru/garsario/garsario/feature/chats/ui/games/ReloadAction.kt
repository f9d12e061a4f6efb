/*
 * Wraps the view model's reload call as a no-argument callback.
 */
package ru.garsario.garsario.feature.chats.ui.games

private class ReloadAction(private val viewModel: ChatGamesViewModel) : () -> Unit {
    override fun invoke() { viewModel.reload() }
}
