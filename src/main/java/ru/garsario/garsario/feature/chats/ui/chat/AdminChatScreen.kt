/*
 * Shows the admins chat by reading the view model's state and, once it is Ready, handing off to
 * the shared ChatScreen with a ChatRoute built from the loaded chat. Until then, a scaffold with a
 * back button shows a spinner while loading, or a centered message when the chat is unavailable or
 * the network failed.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.dropUnlessResumed
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.ui.motion.IconButton

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminChatScreen(
    nav: NavHostController,
    vm: AdminChatViewModel = hiltViewModel(),
) {
    // The chat title falls back to the same fixed text as the placeholder top bar when the chat
    // has no title, and systemKey is always "admins".
    when (val uiState = vm.state.collectAsStateWithLifecycle().value) {
        is AdminChatViewModel.UiState.Ready -> ChatScreen(
            ChatRoute(
                chatId = uiState.chat.id,
                title = uiState.chat.title ?: "Админы",
                systemKey = "admins",
            ),
            nav,
        )
        else -> {
            // dropUnlessResumed runs the pop only while the screen is resumed, so repeated taps
            // during a transition do not pop extra entries.
            val onBack = dropUnlessResumed { nav.popBackStack() }
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = { Text("Админы") },
                        navigationIcon = { IconButton(onClick = onBack) { Text("Назад") } },
                    )
                },
            ) { padding ->
                Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    // The Ready branch can't be reached here, but the when needs it to cover every
                    // state.
                    when (uiState) {
                        AdminChatViewModel.UiState.Loading -> CircularProgressIndicator()
                        AdminChatViewModel.UiState.Unavailable -> Message("Чат админов недоступен")
                        AdminChatViewModel.UiState.Offline -> Message("Ошибка сети. Проверьте подключение.")
                        is AdminChatViewModel.UiState.Ready -> Unit
                    }
                }
            }
        }
    }
}

/**
 * Shared styling for both placeholder messages.
 */
@Composable
private fun Message(text: String) = Text(text, modifier = Modifier.padding(24.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
