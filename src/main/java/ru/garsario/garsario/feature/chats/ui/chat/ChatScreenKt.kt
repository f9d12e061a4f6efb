package ru.garsario.garsario.feature.chats.ui.chat

import android.Manifest
import android.content.ClipData
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.toClipEntry
import androidx.compose.ui.unit.IntRect
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import ru.garsario.garsario.feature.chats.ui.media.VoiceRecorderState
import ru.garsario.garsario.ui.wallpaper.ChatWallpaper

private fun readSheet(state: MutableState<ChatSheet?>): ChatSheet? = state.value

private fun readAnchorRect(state: MutableState<IntRect?>): IntRect? = state.value

private fun readDialog(state: MutableState<ChatDialog?>): ChatDialog? = state.value

private fun readCheckedFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun writeCheckedFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPendingFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writePendingFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readVisibleFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeVisibleFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readCounter(state: androidx.compose.runtime.MutableIntState): Int = state.intValue

/** Replaces any snackbar on screen with [text]. */
internal fun showSnack(scope: CoroutineScope, snackbar: SnackbarHostState, text: String) {
    scope.launch {
        // showSnackbar waits for any snackbar already showing, so the current one is dismissed
        // first and the new text appears immediately.
        snackbar.currentSnackbarData?.dismiss()
        snackbar.showSnackbar(text)
    }
}

/** Navigates to [route]; a route without a registered screen shows a snackbar instead. */
internal fun go(navController: NavHostController, scope: CoroutineScope, snackbar: SnackbarHostState, route: Any) {
    try {
        // navigate throws IllegalArgumentException when the graph has no destination for the
        // route. Only that exception is caught; any other error still propagates.
        navController.navigate(route)
    } catch (e: IllegalArgumentException) {
        Log.w("XionChat", "нет экрана для ${route::class.simpleName}: ${e.message}")
        showSnack(scope, snackbar, "Этот раздел пока недоступен")
    }
}

private fun readPendingAction(state: MutableState<() -> Unit>): () -> Unit = state.value

private fun readOptionalFlag(state: MutableState<Boolean?>): Boolean? = state.value

/**
 * Runs [action] right away when the call permissions (microphone, plus camera for [video])
 * are granted; otherwise stores it as pending and requests the missing ones.
 */
private fun withCallPermissions(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    pendingAction: MutableState<() -> Unit>,
    video: Boolean,
    action: () -> Unit,
) {
    // Only the permissions not yet granted are requested. Audio is always required, and the camera
    // only for video.
    val missing =
        buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (video) add(Manifest.permission.CAMERA)
        }.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
    // With everything already granted, no dialog is shown and the action runs synchronously.
    if (missing.isEmpty()) {
        action()
        return
    }
    // The action is stored before launching because the permission result arrives asynchronously,
    // after this function has returned.
    setPendingAction(pendingAction, action)
    launcher.launch(missing.toTypedArray())
}

private fun copy(scope: CoroutineScope, clipboard: Clipboard, snackbar: SnackbarHostState, text: String) {
    scope.launch {
        // A clipboard failure is swallowed, and the "copied" snackbar appears only when the write
        // succeeds.
        runCatching {
            clipboard.setClipEntry(ClipData.newPlainText("Сообщение", text).toClipEntry())
        }.onSuccess { showSnack(scope, snackbar, "Скопировано") }
    }
}

/**
 * Waits up to 2 s for the message [id] to appear in [rows], then scrolls to it, leaving
 * 40% of the viewport height above it.
 */
internal suspend fun scrollToMessage(listState: LazyListState, rows: State<List<ChatRow>>, id: String) {
    // If the message never shows up within the 2 s, the function returns without scrolling.
    val index =
        withTimeoutOrNull(2000L) {
            // The flow re-reads rows.value whenever that snapshot state changes, so this waits for
            // the message to be loaded; a negative index means it is not in the list yet.
            snapshotFlow { ChatFeed.indexOfMessage(rows.value, id) }.first { it >= 0 }
        } ?: return
    val viewportHeight = listState.layoutInfo.viewportSize.height
    // A negative offset places the item below the top edge. For example, a 2000 px viewport gives
    // an offset of -800, so the message lands 800 px down. Before layout the height is 0, so the
    // item is scrolled to the top.
    listState.animateScrollToItem(index, -(viewportHeight * 0.4f).toInt())
}

/** Wallpaper backdrop with a transparent Scaffold holding the top bar and the chat body. */
@Composable
internal fun chatScreenScaffold(
    listState: LazyListState,
    uiState: State<ChatUiState>,
    sheet: MutableState<ChatSheet?>,
    dialog: MutableState<ChatDialog?>,
    model: ChatViewModel,
    onBack: () -> Unit,
    onOpenProfile: () -> Unit,
    info: ChatInfo,
    navController: NavHostController,
    scope: CoroutineScope,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    onSearch: () -> Unit,
    searchActive: MutableState<Boolean>,
    menuExpanded: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    anchorRect: MutableState<IntRect?>,
    voiceRecorder: VoiceRecorderState,
    inputFocus: FocusRequester,
    pendingAttachment: MutableState<ChatAttachment?>,
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    mediaViewerId: MutableState<String?>,
    colorScheme: ColorScheme,
    galleryHost: ChatGalleryHost,
    quoteContext: ChatQuoteContext122,
    actions: ChatActions,
    highlightedIndex: MutableIntState,
    bubbleColors: BubbleColors,
    bubbleRadius: Float,
    imeVisible: State<Boolean>,
) {
    // The wallpaper animates only while nothing covers the chat: no selection mode, no sheet and
    // no dialog.
    ChatWallpaper(
        readChatUiState(uiState).heritageUrl,
        Modifier.fillMaxSize(),
        animated = !readChatUiState(uiState).selectionMode && readSheet(sheet) == null && readDialog(dialog) == null,
        scrolling = listState.isScrollInProgress,
    ) {
        // The Scaffold is transparent so the wallpaper shows through. Its window insets are zero,
        // so the padding passed to the body covers only the top bar and the body must handle
        // system insets itself.
        Scaffold(
            topBar = {
                chatScreenTopBar(
                    model,
                    onBack,
                    onOpenProfile,
                    info,
                    navController,
                    scope,
                    context,
                    permissionLauncher,
                    onSearch,
                    searchActive,
                    uiState,
                    sheet,
                    dialog,
                    menuExpanded,
                    snackbar,
                    anchorRect,
                )
            },
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { padding ->
            chatScreenBodyContent(
                context,
                permissionLauncher,
                uiState,
                model,
                info,
                voiceRecorder,
                inputFocus,
                pendingAttachment,
                keyboard,
                focus,
                mediaViewerId,
                dialog,
                anchorRect,
                navController,
                scope,
                snackbar,
                colorScheme,
                galleryHost,
                quoteContext,
                listState,
                actions,
                highlightedIndex,
                bubbleColors,
                bubbleRadius,
                imeVisible,
                padding,
            )
        }
    }
}


internal fun readInstant(state: MutableState<Instant?>): Instant? = state.value

internal fun readString(state: MutableState<String>): String = state.value
