/*
 * Shows the archived chats as a lazy list with a fixed hint row, an empty placeholder, and rows
 * you can swipe to reveal actions. Chat data comes from the view model's state flow. Which chats
 * are selected is kept locally as a set of chat ids, and selection mode is on whenever that set is
 * non-empty. Row, swipe and menu actions go to the view model's commands, except "more" and the
 * two call kinds, which onSwipe sends to the menus and to ChatRowCalls. Messages from both view
 * models appear in one shared snackbar host.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.dropUnlessResumed
import androidx.navigation.NavHostController
import java.time.Instant
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.statuses.ui.rememberStatusAvatarLauncher093
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.Icon

/**
 * Archived chats subscreen: the archived list with multi-select in the top bar
 * (mark read / unarchive / count), swipe actions and the shared chat menus.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArchivedChatsScreen(nav: NavHostController) {
    val vm: ArchivedChatsViewModel = hiltViewModel()
    val callsVm: ChatRowCalls = hiltViewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    // Selection is held with remember, not rememberSaveable, so it survives recomposition but is
    // lost if the activity is recreated.
    var selected by remember { mutableStateOf(setOf<String>()) }
    val selecting = selected.isNotEmpty()
    val snackbars = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The lambda is remembered per scope, so the callback handed to the avatar launcher keeps the
    // same identity across recompositions.
    val openAvatar: () -> Unit = remember(scope) {
        { scope.launch { snackbars.showSnackbar("Статус недоступен") } }
    }
    val avatarLauncher = rememberStatusAvatarLauncher093("archive", nav) { openAvatar() }
    val menus = rememberChatMenus()
    val swipe = rememberSwipeRows()
    val listState = rememberLazyListState()
    val colors = rowColors()
    // The timestamp is taken again only when the chat list changes. If the list stays the same for
    // ten minutes, the rows keep formatting relative times against the older instant.
    val now = remember(state.chats) { Instant.now() }
    // dropUnlessResumed ignores calls made while the lifecycle is not resumed, so a double tap
    // during the exit transition pops the back stack only once.
    val back = dropUnlessResumed { nav.popBackStack() }

    // Both collectors post to the same host. showSnackbar suspends until the current snackbar is
    // dismissed, so messages from each source appear one after another.
    LaunchedEffect(vm) { vm.messages.collect { m -> snackbars.showSnackbar(m) } }
    LaunchedEffect(callsVm) { callsVm.errors.collect { m -> snackbars.showSnackbar(m) } }
    // Close open swipe rows once the list starts scrolling.
    val scrolling = listState.isScrollInProgress
    // The effect restarts every time the scrolling flag flips. It checks the live value, so rows
    // close when a scroll starts and nothing happens when it ends.
    LaunchedEffect(scrolling) { if (listState.isScrollInProgress) swipe.closeAll() }
    // Keep only selected ids whose chats are still in the list.
    LaunchedEffect(state.chats) {
        // If selected is {a, b} and the list becomes [b, c], selected shrinks to {b}. If nothing
        // is left, selecting turns false and the top bar goes back to its normal state.
        selected = selected.intersect(state.chats.map { it.id }.toSet())
    }
    // While a selection exists, system back only clears it. Otherwise this handler is disabled and
    // back falls through to normal navigation.
    BackHandler(enabled = selecting) { selected = emptySet() }
    // Drop selection and open menus when the account changes.
    LaunchedEffect(state.myId) {
        // LaunchedEffect also runs on the first composition, so this clears state once on entry as
        // well as on each account change.
        selected = emptySet(); menus.more = null; menus.confirm = null
    }

    fun toggle(chat: ChatSummary) {
        // A chat that is already selected is removed and any other chat is added, so tapping a row
        // twice leaves the set as it was.
        selected = if (chat.id in selected) selected - chat.id else selected + chat.id
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (selecting) "Выбрано: ${selected.size}" else "В архиве") },
                navigationIcon = {
                    IconButton(
                        onClick = { if (selecting) selected = emptySet() else back() },
                        modifier = Modifier.size(52.dp),
                    ) {
                        Icon(
                            if (selecting) XionIcons.close else XionIcons.arrowBack,
                            contentDescription = if (selecting) "Снять выбор" else "Назад",
                        )
                    }
                },
                actions = {
                    // Contextual actions exist only while selecting.
                    if (selecting) {
                        // The loop walks state.chats rather than the selected set, so ids that
                        // have left the list are skipped. Each selected chat gets its own Read
                        // command, and then selection is cleared.
                        IconButton(onClick = {
                            state.chats.forEach { chat ->
                                if (chat.id in selected) vm.commands.swipe(SwipeKind.Read, chat)
                            }
                            selected = emptySet()
                        }) {
                            Icon(
                                XionIcons.done, contentDescription = "Отметить прочитанным",
                                modifier = Modifier.size(22.dp),
                            )
                        }
                        // Same pattern as the read action, but with Unarchive. Once the state
                        // updates, those chats drop out of this list and the intersect effect
                        // prunes any ids that remain.
                        IconButton(onClick = {
                            state.chats.forEach { chat ->
                                if (chat.id in selected) vm.commands.swipe(SwipeKind.Unarchive, chat)
                            }
                            selected = emptySet()
                        }) {
                            Icon(
                                XionIcons.unarchive, contentDescription = "Вернуть из архива",
                                modifier = Modifier.size(22.dp),
                            )
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbars) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            state = listState,
            contentPadding = PaddingValues(bottom = 32.dp),
        ) {
            // The hint is always the first item, whether or not the list is empty.
            item(key = "hint") {
                Text(
                    text = "Новые сообщения не достают чат из архива. Чтобы вернуть чат " +
                        "в список, удерживайте строку и выберите «Из архива».",
                    color = colors.meta,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                )
            }
            // The placeholder sits under the hint and appears only when the list is empty.
            if (state.chats.isEmpty()) {
                item(key = "empty") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(40.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "В архиве пусто",
                            color = colors.meta,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
            // Keys are chat ids, so each row's swipe offset follows its chat when the list
            // reorders. LazyColumn requires these keys to be unique.
            items(state.chats, key = { it.id }) { chat ->
                val itemSelected = chat.id in selected
                // Binds the current chat, so each row's swipe buttons report their kind with the
                // right chat.
                val onKind: (SwipeKind) -> Unit = { kind -> onSwipe(menus, callsVm, vm, kind, chat) }
                // The archive context is passed to the swipe rules, so row actions are built for
                // archived chats.
                SwipeRevealRow(
                    key = chat.id,
                    rows = swipe,
                    start = swipeButtons(startSwipe(chat, inArchive = true), onKind),
                    end = swipeButtons(endSwipe(inArchive = true), onKind),
                    enabled = !selecting,
                ) {
                    // Swiping is disabled while selecting, and tapping a row then toggles it
                    // instead of opening the chat. The avatar tap goes through the status launcher
                    // with this chat's peer id, title and avatar url.
                    ChatRow(
                        summary = chat,
                        preview = chatPreview(chat, state.myId),
                        highlight = null,
                        selected = itemSelected,
                        selectable = true,
                        now = now,
                        colors = colors,
                        onOpenMenu = { menus.more = chat },
                        onToggleSelect = { toggle(chat) },
                        onOpen = { if (selecting) toggle(chat) else nav.navigate(chatRoute(chat)) },
                        onAvatar = { avatarLauncher(chat.peerId, chatDisplayTitle(chat), chat.avatarUrl, false) {} },
                    )
                }
            }
        }
    }

    // The host is placed after the Scaffold so its menus draw above the screen. current looks
    // chats up by id in the latest state, so a menu sees the updated chat, or null once the chat
    // has left the archive.
    ChatMenusHost(
        menus = menus,
        current = { id -> state.chats.find { it.id == id } },
        favorites = state.favorites,
        commands = vm.commands,
        onInfo = { chat -> nav.navigate(chatInfoRoute(chat)) },
        onSelect = { chat ->
            // Enter selection with this chat.
            selected = selected + chat.id
            swipe.closeAll()
        },
    )
}

/** Свайп строки архива: «Ещё» и звонки обрабатывает экран, остальное — общие команды. */
internal fun onSwipe(menus: ChatMenus, rowCalls: ChatRowCalls, vm: ArchivedChatsViewModel, kind: SwipeKind, chat: ChatSummary) {
    // More opens the menu for the chat, AudioCall calls start(chat, false) and VideoCall calls
    // start(chat, true). Any other kind, for example Read or Unarchive, is passed unchanged to the
    // view model's swipe command.
    when (kind) {
        SwipeKind.More -> menus.more = chat
        SwipeKind.AudioCall -> rowCalls.start(chat, false)
        SwipeKind.VideoCall -> rowCalls.start(chat, true)
        else -> vm.commands.swipe(kind, chat)
    }
}
