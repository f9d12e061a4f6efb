package ru.garsario.garsario.feature.chats.ui.chat

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ru.garsario.garsario.app.nav.FamilySettingsRoute
import ru.garsario.garsario.app.nav.MessageSearchRoute

// Builds the top bar of the chat screen: the selection top bar when selection mode is on,
// otherwise the regular top bar, together with the callbacks they use.
@Composable
private fun chatScreenContent(
    model: ChatViewModel,
    onBackClick: () -> Unit,
    onInfoClick: () -> Unit,
    info: ChatInfo,
    controller: NavHostController,
    scope: CoroutineScope,
    context: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    onPinnedClick: () -> Unit,
    searchingState: MutableState<Boolean>,
    uiState: State<ChatUiState>,
    sheetState: MutableState<ChatSheet>,
    dialogState: MutableState<ChatDialog>,
    menuExpanded: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    pendingCallAction: MutableState<() -> Unit>,
) {
    if (currentUiState(uiState).selectionMode) {
        val selectedCount = currentUiState(uiState).selectedCount
        val canDeleteSelected = currentUiState(uiState).canDeleteSelected
        val copyAction = remember(model) { selectionCopyAction(model) }
        val forwardAction =
            remember { { setSheet(sheetState, ChatSheet.Forward(null)) } }
        val deleteAction =
            remember(model) {
                {
                    val plan = model.deletePlan()
                    // deletePlan can return null, and then no dialog is shown.
                    if (plan != null) setDialog(dialogState, ChatDialog.DeleteSelected(plan))
                }
            }
        SelectionTopBar(selectedCount, canDeleteSelected, copyAction, forwardAction, deleteAction)
    } else {
        val chatUiState = currentUiState(uiState)
        val isMenuExpanded = readMenuExpanded(menuExpanded)
        // Keyed on model, so the same lambda instances survive recomposition until the model
        // changes.
        val menuAction1 = remember(model) { chatMenuAction1(model) }
        val menuAction2 = remember(model) { chatMenuAction2(model) }
        val menuAction3 = remember(model) { chatMenuAction3(model) }
        val setMenuExpanded =
            remember { { b: Boolean -> writeMenuExpanded(menuExpanded, b) } }
        val familySettingsAction =
            remember(info, controller, scope) {
                {
                    val familyId = info.familyId
                    // A chat without a familyId makes this action do nothing.
                    if (familyId != null) {
                        navigateTo(controller, scope, snackbarHostState, FamilySettingsRoute(familyId, info.title))
                    }
                }
            }
        val callAction =
            remember(context, launcher, model) {
                { videoCall: Boolean ->
                    withCallPermissions(launcher, context, pendingCallAction, videoCall) {
                        model.startCall(videoCall)
                    }
                }
            }
        val searchAction =
            remember(controller, scope, info) {
                {
                    navigateTo(controller, scope, snackbarHostState, MessageSearchRoute(info.chatId, info.title))
                }
            }
        val setSearchingAction = remember(searchingState) { { b: Boolean -> setSearching(searchingState, b) } }
        // Arguments are positional, so their order must match ChatTopBar's parameters;
        // searchAction sits between menuAction2 and menuAction3.
        ChatTopBar(
            chatUiState,
            isMenuExpanded,
            setMenuExpanded,
            onBackClick,
            onInfoClick,
            familySettingsAction,
            callAction,
            menuAction1,
            menuAction2,
            searchAction,
            menuAction3,
            onPinnedClick,
            setSearchingAction,
        )
    }

}
