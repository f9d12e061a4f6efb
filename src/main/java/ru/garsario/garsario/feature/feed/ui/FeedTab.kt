/*
 * Renders the post feed tab: a Hilt view model supplies a state object, and the screen shows one
 * of three things depending on it, a spinner, an error with retry, or a refreshable list. Taps on
 * the list either navigate to other routes or set local state, which opens a confirm-delete
 * dialog, a photo viewer or the report flow. Paging is driven from scroll position: once the last
 * visible row nears the end and no page load is running, failed or finished, the list asks the
 * view model for more. One-shot messages from the view model and the report flow share a single
 * snackbar host.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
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
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.ChannelsRoute
import ru.garsario.garsario.app.nav.CommentsRoute
import ru.garsario.garsario.app.nav.CreatePostRoute
import ru.garsario.garsario.app.nav.EventsListRoute
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.ui.ReportFlowHost
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.feature.settings.ui.TooltipIconButton
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.FloatingActionButton
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.TextButton

/**
 * RU: вкладка ленты постов: список с догрузкой, pull-to-refresh,
 * удаление с подтверждением, жалобы и просмотр фото.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedTab(nav: NavHostController) {
    val viewModel: FeedViewModel = hiltViewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val messagesHost = remember { SnackbarHostState() }
    // Non-null while the delete confirmation is shown; it holds the row so the confirm step still
    // knows the post id and ownership after the dialog closes.
    var pendingDelete by remember { mutableStateOf<PostItem?>(null) }
    // The post and the tapped photo index; non-null means the photo viewer is open.
    var openMedia by remember { mutableStateOf<Pair<Post, Int>?>(null) }
    // The explicit key gives this tab its own ReportViewModel instance instead of sharing the
    // default-keyed one in the same ViewModel store.
    val reportVm: ReportViewModel = hiltViewModel(key = "report:feed")
    val reportScope = rememberCoroutineScope()
    // The Unit key runs this once each time the tab enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.onShown() }
    LaunchedEffect(viewModel) {
        // showSnackbar suspends until the snackbar is dismissed, so messages are shown one after
        // another rather than replacing each other.
        viewModel.messages.collect { messagesHost.showSnackbar(it) }
    }
    Scaffold(
        // RU: без собственных отступов под системные панели.
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        snackbarHost = { SnackbarHost(messagesHost) },
        topBar = {
            TopAppBar(
                title = { TopBarTitle() },
                actions = {
                    TextButton(
                        onClick = {
                            nav.navigate(ChannelsRoute) { launchSingleTop = true }
                        },
                    ) { ChannelsLabel() }
                    TooltipIconButton(
                        XionIcons.eventOutlined,
                        "Мероприятия",
                        {
                            // Called before navigating so the view model can act first; the
                            // singleTop launch keeps repeated taps from stacking duplicate event
                            // screens.
                            viewModel.beforeOpenEvents()
                            nav.navigate(EventsListRoute) { launchSingleTop = true }
                        },
                    )
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { nav.navigate(CreatePostRoute()) { launchSingleTop = true } },
            ) { FabContent() }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters: not loaded with no error shows the spinner, not loaded with an
            // error shows retry (spinning while refreshing is true), and only loaded data reaches
            // the list, so a later error with loaded posts still shows the posts.
            when {
                !state.loaded && state.error == null -> CenterProgress()
                !state.loaded -> ErrorRetry(
                    feedErrorText(state.error),
                    viewModel::pullRefresh,
                    loading = state.refreshing,
                )

                else -> {
                    // Both the empty state and the list sit inside the refresh box, so a pull can
                    // reload an empty feed too.
                    PullToRefreshBox(
                        isRefreshing = state.refreshing,
                        onRefresh = viewModel::pullRefresh,
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // An empty list after a successful load shows the placeholder instead of a
                        // list with only a footer.
                        if (state.posts.isEmpty()) {
                            EmptyFeed()
                        } else {
                            FeedList(
                                state = state,
                                onLoadMore = viewModel::loadMore,
                                onLike = { viewModel.toggleLike(it.post.id) },
                                onComments = {
                                    nav.navigate(CommentsRoute(it.post.id)) { launchSingleTop = true }
                                },
                                onDelete = { pendingDelete = it },
                                onOpenPhoto = { item, index -> openMedia = item.post to index },
                                onReport = { item ->
                                    // Жалоба на пост; пустое имя автора не передаётся.
                                    val post = item.post
                                    reportVm.start(
                                        ReportTarget(
                                            ReportTargetType.Post,
                                            post.id,
                                            post.author.id,
                                            post.author.name.takeIf { it.isNotBlank() },
                                        )
                                    )
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is cleared before delete is requested, so it closes at once whatever delete then
    // does.
    pendingDelete?.let { target ->
        ConfirmDeletePost(target.mine, {
            pendingDelete = null
            viewModel.delete(target.post.id)
        }, { pendingDelete = null })
    }
    // onMessage is a plain callback, while showSnackbar suspends, so the message is shown in a
    // scope tied to this composable.
    ReportFlowHost(reportVm, onMessage = { message ->
        reportScope.launch { messagesHost.showSnackbar(message) }
    })
    openMedia?.let { (post, index) ->
        PhotoViewer(post.photos, index) { openMedia = null }
    }
}

/**
 * Draws the loaded posts as a lazy list with a footer row that is either a progress indicator or a
 * retry prompt, and wires automatic paging via LoadMoreWhenNearEnd; automatic loading is off while
 * a page is loading, after a failed page or once the end is reached, and the footer retry button
 * calls onLoadMore directly so a failed page can still be retried.
 */
@Composable
private fun FeedList(
    state: ru.garsario.garsario.feature.feed.ui.FeedViewModel.UiState,
    onLike: (ru.garsario.garsario.feature.feed.ui.PostItem) -> Unit,
    onComments: (ru.garsario.garsario.feature.feed.ui.PostItem) -> Unit,
    onDelete: (ru.garsario.garsario.feature.feed.ui.PostItem) -> Unit,
    onOpenPhoto: (ru.garsario.garsario.feature.feed.ui.PostItem, Int) -> Unit,
    onLoadMore: () -> Unit,
    onReport: (ru.garsario.garsario.feature.feed.ui.PostItem) -> Unit = {},
) {
    val listState = rememberLazyListState()
    LoadMoreWhenNearEnd(
        listState = listState,
        enabled = !state.endReached && !state.moreFailed && !state.loadingMore,
        onLoadMore = onLoadMore,
    )
    // The 88 dp bottom content padding leaves empty space below the last row.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = 88.dp),
    ) {
        // Rows are keyed by post id, so ids must be unique within posts; LazyColumn rejects
        // duplicate keys at runtime.
        items(state.posts.size, key = { index -> state.posts[index].post.id }) { index ->
            FeedItemContent(
                posts = state.posts,
                index = index,
                onLike = onLike,
                onComments = onComments,
                onDelete = onDelete,
                onOpenPhoto = onOpenPhoto,
                onReport = onReport,
            )
        }
        // Both footer variants use the same key, so switching between loading and failed replaces
        // the same slot; the footer also counts toward totalItemsCount used by the near-end check.
        if (state.loadingMore) {
            item(key = "more") { LoadingMoreIndicator() }
        } else if (state.moreFailed) {
            item(key = "more") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Старые записи не загрузились",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // This bypasses the enabled gate, which is false while moreFailed is set, so
                    // it is the only way to retry a failed page.
                    TextButton(onClick = onLoadMore) {
                        RetryLabel()
                    }
                }
            }
        }
    }
}

/**
 * RU: догружает следующую страницу, когда после последнего видимого
 * элемента остаётся не больше LOAD_MORE_AHEAD элементов.
 */
@Composable
private fun LoadMoreWhenNearEnd(
    listState: LazyListState,
    enabled: Boolean,
    onLoadMore: () -> Unit,
) {
    // derivedStateOf turns every scroll frame into a single boolean, so the effect below only
    // restarts when nearEnd actually flips.
    val nearEnd by remember(listState) {
        derivedStateOf {
            val layout = listState.layoutInfo
            // With no visible items yet, as before the first layout, the list is treated as not
            // near the end.
            val lastVisible = layout.visibleItemsInfo.lastOrNull() ?: return@derivedStateOf false
            // Example: with 20 items counting the footer, the threshold is 20 - 1 - 3 = 16, so the
            // last visible index 16 or higher triggers loading.
            lastVisible.index >= layout.totalItemsCount - 1 - LOAD_MORE_AHEAD
        }
    }
    // Keyed on both values: when a page load finishes and enabled returns to true while the list
    // is still near the end, the effect restarts and loads again; while both stay true it does not
    // fire repeatedly.
    LaunchedEffect(nearEnd, enabled) {
        if (nearEnd && enabled) {
            onLoadMore()
        }
    }
}

/**
 * How many items past the last visible one may remain before the next page is requested.
 */
private const val LOAD_MORE_AHEAD = 3

@Composable
private fun EmptyFeed() {
    val colors = MaterialTheme.colorScheme
    // A lazy column rather than a plain Column, so the placeholder is scrollable content for the
    // surrounding pull-to-refresh gesture.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(120.dp))
                Icon(
                    XionIcons.dynamicFeed,
                    null,
                    modifier = Modifier.size(72.dp),
                    tint = colors.primary.copy(alpha = 0.4f),
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    "Пока нет записей",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Поделитесь новостью — нажмите карандаш",
                    color = colors.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

@Composable
private fun ConfirmDeletePost(
    mine: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissing from outside and the cancel button both go to onDismiss; mine only selects the
    // title and body wording, and both cases use the same confirm action.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onConfirm) { ConfirmButtonLabel() }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { DismissButtonLabel() }
        },
        title = { Text(if (mine) "Удалить запись?" else "Удалить чужую запись?") },
        text = {
            Text(
                if (mine) "Её больше никто не увидит." else "Запись пропадёт у всех родных.",
            )
        },
    )
}
