package ru.garsario.garsario.feature.chats.ui.games

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Runs [ChatGamesViewModel.observe] for [chatId] while in composition,
 * restarting it whenever [chatId] changes.
 */
@Composable
fun ObserveChatGames(model: ChatGamesViewModel, chatId: String) {
    // Leaving composition or a new chatId cancels the running observe coroutine.
    LaunchedEffect(chatId) { model.observe(chatId) }
}
