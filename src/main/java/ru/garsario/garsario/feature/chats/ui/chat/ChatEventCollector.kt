/*
 * Listens to the chat view model's one-off events and turns each into a UI action: a snackbar
 * message, a scroll to a message, navigation to a route, or focusing the text input. The
 * collection runs until its coroutine is cancelled, and events are handled one after another in
 * arrival order. Scrolling is the only action started on launchScope; snackbars and navigation get
 * scope instead.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun collectChatEvents(
    viewModel: ChatViewModel,
    launchScope: CoroutineScope,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    listState: LazyListState,
    rowsState: State<List<ChatRow>>,
    nav: NavHostController,
    showEmojiPicker: MutableState<Boolean>,
    inputFocus: FocusRequester
) {
    // collect suspends here for the life of the caller's coroutine, so this function does not
    // return while events keep coming.
    viewModel.events.collect { event ->
        when (event) {
            is ChatEvent.Snack -> showSnack(scope, snackbar, event.text)
            is ChatEvent.ScrollToMessage -> launchScope.launch {
                // Launched separately so the collector does not wait for the scroll animation and
                // can handle the next event meanwhile.
                scrollToMessage(listState, rowsState, event.messageId)
            }
            is ChatEvent.Open -> go(nav, scope, snackbar, event.route)
            ChatEvent.FocusInput -> {
                // The picker flag is cleared before focus is requested.
                showEmojiPicker.value = false
                // A failed focus request is ignored; the keyboard is still shown
                runCatching { inputFocus.requestFocus() }
                // With a null keyboard controller, the event only hides the picker and requests
                // focus.
                keyboard?.show()
            }
        }
    }
}
