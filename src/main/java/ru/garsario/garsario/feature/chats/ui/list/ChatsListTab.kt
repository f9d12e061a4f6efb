/*
 * Hosts the chats tab: it collects ChatsListViewModel state, builds one ChatsListActions bundle
 * that maps every row, menu and toolbar event to a view-model call or a navigation, and renders a
 * Scaffold. The Scaffold's top bar, FAB and body change with selection mode and load status. Other
 * flows are collected in effects keyed on their sources: snackbar messages, call errors,
 * avatar-chat opens, visible keys and scrolling. The chat menus, the leave-channel dialog, the
 * user card and the avatar status host are drawn after the Scaffold, driven by local or view-model
 * state. ChatsListBodyReady lays out the lazy list as keyed items in a fixed order.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import java.time.Instant
import ru.garsario.garsario.app.nav.ArchivedChatsRoute
import ru.garsario.garsario.app.nav.CallsLogRoute
import ru.garsario.garsario.app.nav.ChannelRoute
import ru.garsario.garsario.app.nav.ChannelsRoute
import ru.garsario.garsario.app.nav.MessageSearchRoute
import ru.garsario.garsario.app.nav.NewChatRoute
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.profile.ui.UserCardDialog
import ru.garsario.garsario.feature.statuses.ui.StatusAvatarHost093
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.ExtendedFloatingActionButton
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Вкладка «Чаты»: поиск, семьи, архив, список чатов и каналов со свайпами и меню, результаты
 * глобального поиска (каналы и люди) и кнопка «Новый чат». Фильтры показывает рамка шелла.
 * [selectionOnly] убирает кнопку «Новый чат».
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsListTab(nav: NavHostController, selectionOnly: Boolean) {
    // Both view models come from Hilt. callsVm handles only the audio and video calls started from
    // swipes.
    val vm: ChatsListViewModel = hiltViewModel()
    val callsVm: ChatRowCalls = hiltViewModel()
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbars = remember { SnackbarHostState() }
    // rows and menus are remembered here, so every SwipeRowContent and ChatMenusHost share one
    // open-row state and one menu state.
    val rows = rememberSwipeRows()
    val menus = rememberChatMenus()
    val colors = rowColors()
    // listState is hoisted, so the effects below can watch the visible items and scrolling.
    val listState = rememberLazyListState()
    // One timestamp for all rows, renewed when the list changes.
    val now = remember(state.shown) { Instant.now() }
    // Holds the channel waiting for leave confirmation; null means no dialog. userCard below works
    // the same way for a user id.
    var leaving by remember { mutableStateOf<ChatSummary?>(null) }
    var userCard by remember { mutableStateOf<String?>(null) }

    // A channel row's id carries CHANNEL_ROW_PREFIX, which is removed so ChannelRoute gets the
    // bare channel id. Any other type goes to the chat route.
    fun open(c: ChatSummary) {
        if (c.type == "channel") nav.navigate(ChannelRoute(c.id.removePrefix(CHANNEL_ROW_PREFIX)))
        else nav.navigate(chatRoute(c))
    }

    // Remembered on vm, callsVm, nav and menus, so the lambdas are not rebuilt on each
    // recomposition. The local open captures nav, which is why nav is one of the keys.
    val actions = remember(vm, callsVm, nav, menus) {
        ChatsListActions(
            onOpenChat = ::open,
            onAvatar = vm::openAvatar,
            onOpenFamily = { nav.navigate(familyChatRoute(it)) },
            onToggleSelect = { vm.toggleSelected(it.id) },
            // A channel row's actions are its swipe buttons; the chat menu's items call chat endpoints.
            onContextMenu = { if (it.type != "channel") menus.more = it },
            onCallsLog = { nav.navigate(CallsLogRoute) },
            onSearchMessages = { nav.navigate(MessageSearchRoute()) },
            onQuery = vm::setQuery,
            onFilter = vm::setFilter,
            onNewChat = { nav.navigate(NewChatRoute()) },
            onRefresh = vm::pullRefresh,
            onRetry = vm::retry,
            onClearSelection = vm::clearSelection,
            onPinSelected = vm::pinSelected,
            onMuteSelected = vm::muteSelected,
            onFavoriteSelected = vm::favoriteSelected,
            onReadSelected = vm::markReadSelected,
            onSwipe = { kind, c ->
                when (kind) {
                    // A More swipe opens the chat menu directly, without the channel check that
                    // onContextMenu does. The two call kinds differ only in the video flag, and
                    // every other kind goes to vm.commands.swipe.
                    SwipeKind.More -> menus.more = c
                    SwipeKind.AudioCall -> callsVm.start(c, false)
                    SwipeKind.VideoCall -> callsVm.start(c, true)
                    else -> vm.commands.swipe(kind, c)
                }
            },
            onChannelAction = { a, c -> if (a == ChannelAction.Leave) leaving = c else vm.channelAction(a, c) },
            onOpenArchive = { nav.navigate(ArchivedChatsRoute) },
            onVisible = vm::visibleChats,
            onOpenChannels = { nav.navigate(ChannelsRoute) },
            onUser = { userCard = it },
        )
    }

    // showSnackbar suspends until the snackbar is gone, so messages are shown one after another.
    LaunchedEffect(vm) { vm.messages.collect { snackbars.showSnackbar(it) } }
    // Call errors share the same host, so they queue with the list messages.
    LaunchedEffect(callsVm) { callsVm.errors.collect { snackbars.showSnackbar(it) } }
    // A direct chat whose peer has no statuses opens as a plain chat.
    LaunchedEffect(vm) { vm.avatarChat.collect { (_, chat) -> open(chat) } }
    // On every resume the view model is told it resumed and presence turns on. Presence turns off
    // on pause or when the effect leaves composition.
    LifecycleResumeEffect(vm) {
        vm.onResumed()
        vm.presenceActive(true)
        onPauseOrDispose { vm.presenceActive(false) }
    }
    // The set holds every visible item key that is a String, so fixed keys such as "search" come
    // with the chat ids. snapshotFlow emits only when the set changes.
    LaunchedEffect(listState) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String }.toSet() }
            .collect { actions.onVisible(it) }
    }
    // Any scroll that starts closes all open swipe rows.
    LaunchedEffect(listState) { snapshotFlow { listState.isScrollInProgress }.collect { if (it) rows.closeAll() } }
    // While selecting, Back clears the selection instead of leaving the screen.
    BackHandler(enabled = state.selecting) { vm.clearSelection() }

    Scaffold(
        topBar = {
            if (state.selecting) {
                // The selection bar's actions work on every chat in state.selected at once.
                TopAppBar(
                    title = { Text("Выбрано: ${state.selected.size}") },
                    navigationIcon = {
                        IconButton(onClick = actions.onClearSelection) { Icon(XionIcons.close, "Снять выбор") }
                    },
                    actions = {
                        IconButton(onClick = actions.onReadSelected, content = doneAllIcon)
                        IconButton(onClick = actions.onPinSelected) { Icon(XionIcons.pushPin, "Закрепить") }
                        IconButton(onClick = actions.onMuteSelected) { Icon(XionIcons.volumeOff, "Без звука") }
                        IconButton(onClick = actions.onFavoriteSelected) { Icon(XionIcons.favoriteBorder, "В избранное") }
                    },
                )
            } else {
                TopAppBar(
                    title = chatsTitleRow,
                    actions = {
                        IconButton(onClick = actions.onCallsLog) { Icon(XionIcons.phoneOutlined, "Звонки") }
                        IconButton(onClick = actions.onSearchMessages) { Icon(XionIcons.search, "Поиск по сообщениям") }
                    },
                )
            }
        },
        floatingActionButton = {
            if (!selectionOnly && !state.selecting) {
                // Hidden when selectionOnly is set or while selecting. The 120dp bottom padding
                // lifts it above whatever is drawn at the screen's bottom.
                ExtendedFloatingActionButton(
                    onClick = actions.onNewChat,
                    icon = newChatIcon,
                    text = newChatLabel,
                    modifier = Modifier.padding(bottom = 120.dp),
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbars) },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = actions.onRefresh,
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            // Loading shows a spinner, Failed shows a retry button, and only Ready builds the
            // list.
            when (state.body) {
                ChatsListBody.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                ChatsListBody.Failed -> Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Не удалось загрузить чаты", style = MaterialTheme.typography.bodyLarge)
                    Button(onClick = actions.onRetry, modifier = Modifier.padding(top = 12.dp), content = retryLabel)
                }
                // now is passed down, so every row labels its time against the same instant.
                ChatsListBody.Ready -> ChatsListBodyReady(state, listState, rows, colors, actions, now)
            }
        }
    }

    // current looks up chats in shown first and then archived by id, so an open menu reads the
    // newest summary; it gets null when the chat is in neither list.
    ChatMenusHost(
        menus = menus,
        current = { id -> (state.shown + state.archived).firstOrNull { it.id == id } },
        favorites = state.favorites,
        commands = vm.commands,
        onInfo = { nav.navigate(chatInfoRoute(it)) },
        onSelect = { vm.toggleSelected(it.id) },
    )
    // Confirm clears leaving before it calls channelAction, so the dialog closes whatever the
    // action does.
    leaving?.let { channel ->
        AlertDialog(
            onDismissRequest = { leaving = null },
            title = leaveChannelTitle,
            confirmButton = {
                TextButton(onClick = { leaving = null; vm.channelAction(ChannelAction.Leave, channel) }, content = leaveChannelConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { leaving = null }, content = leaveChannelCancelLabel) },
        )
    }
    userCard?.let { id -> UserCardDialog(userId = id, onDismiss = { userCard = null }) }
    // Collected outside the Scaffold; the status host stays on screen while the value is not null,
    // and its dismiss goes back to the view model.
    val avatarStatus by vm.avatarStatus.collectAsStateWithLifecycle()
    avatarStatus?.let {
        StatusAvatarHost093(it, nav, vm::dismissAvatarStatus, vm::showAvatarPhoto, vm::showAvatarStatuses)
    }
}

/**
 * Item order is fixed: search field, family chips, archive row, empty text, chats, then global
 * search progress, error, found channels and found users. Found items use "found:" and "user:" key
 * prefixes, so they cannot collide with chat ids in the same LazyColumn. The list leaves 200dp of
 * padding below the last item.
 */
@Composable
private fun ChatsListBodyReady(
    state: ChatsListUiState,
    listState: LazyListState,
    rows: SwipeRows,
    colors: RowColors,
    actions: ChatsListActions,
    now: Instant,
) {
    val background = MaterialTheme.colorScheme.background
    LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 200.dp)) {
        item(key = "search") {
            OutlinedTextField(
                value = state.query,
                onValueChange = actions.onQuery,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Поиск") },
                leadingIcon = { Icon(XionIcons.search, null) },
                singleLine = true,
            )
        }
        // Family chips show only while the query is blank.
        if (state.families.isNotEmpty() && state.query.isBlank()) {
            item(key = "families") {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The chip label adds the unread count after a middle dot, for example "title
                    // · 3"; with zero unread it is just the title.
                    items(state.families, key = { it.chat.id }) { f ->
                        AssistChip(
                            onClick = { actions.onOpenFamily(f) },
                            label = { Text(if (f.unread > 0) "${f.title} · ${f.unread}" else f.title) },
                            leadingIcon = groupsIcon,
                        )
                    }
                }
            }
        }
        if (state.showArchiveRow) {
            item(key = "archive") {
                ListItem(
                    headlineContent = { Text("Архив") },
                    leadingContent = { Icon(XionIcons.archiveOutlined, null) },
                    trailingContent = { if (state.archivedUnread > 0) Text(state.archivedUnread.toString()) },
                    modifier = Modifier.clickable(onClick = actions.onOpenArchive),
                )
            }
        }
        // emptyFilterText gets the filter and whether a query is typed. Global search results can
        // still follow below it.
        if (state.shown.isEmpty()) {
            item(key = "empty") {
                Text(
                    emptyFilterText(state.filter, state.query.isNotBlank()),
                    Modifier.fillMaxWidth().padding(32.dp),
                    color = colors.meta,
                )
            }
        }
        // Each chat is drawn by SwipeChatItem, keyed by chat id, and gets the background colour
        // for the area behind the swipe.
        items(state.shown, key = { it.id }) { c -> SwipeChatItem(c, state, rows, colors, actions, background, now) }
        if (state.searchingGlobal) item(key = "searching", content = searchProgressItem)
        state.globalError?.let { e -> item(key = "globalError") { Text(e, Modifier.padding(16.dp), color = colors.alert) } }
        if (state.foundChannels.isNotEmpty()) {
            item(key = "channelsHeader", content = channelsHeaderItem)
            // Found channels use ChannelRowItem, not the swipe item.
            items(state.foundChannels, key = { "found:${it.id}" }) { c -> ChannelRowItem(c, state, colors, actions, now) }
        }
        if (state.foundUsers.isNotEmpty()) {
            item(key = "usersHeader", content = usersHeaderItem)
            // Found users are listed after channels; a tap reaches actions through UserPickItem.
            items(state.foundUsers, key = { "user:${it.id}" }) { u -> UserPickItem(u, actions) }
        }
    }
}
