/*
 * Shows the moderation screen for one family as a two-page pager: join requests and tree change
 * requests. Both pages read slices of the view model's state flow, which is collected with
 * lifecycle awareness. Each slice is a LoadState: while loading it shows a loading box, on failure
 * it shows an error with retry, and when ready it shows a pull-to-refresh list or a scrollable
 * empty placeholder. One-off messages from the view model go to a snackbar. The tab row and the
 * pager share one pager state, and both request cards end with the same approve/reject row.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.families.data.JoinRequest
import ru.garsario.garsario.feature.tree.formal.data.FamilyTree
import ru.garsario.garsario.feature.tree.formal.data.TreeChangeRequest
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Card
import ru.garsario.garsario.ui.motion.OutlinedButton
import ru.garsario.garsario.feature.settings.ui.BackButton

/**
 * Модерация семьи — две вкладки: «Вступление» (заявки на вступление)
 * и «Изменения дерева» (заявки на правку дерева). Пул-ту-рефреш на каждой
 * вкладке.
 */
private val TABS = listOf("Вступление", "Изменения дерева")

/**
 * Screen entry point; the view model comes from Hilt by default, so callers normally pass only the
 * navigation controller.
 */
@Composable
fun FamilyModerationScreen(nav: NavHostController, vm: FamilyModerationViewModel = hiltViewModel()) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen recomposes from new state only while it is visible.
    val state by vm.state.collectAsStateWithLifecycle()
    // Remembered so that the same host, with its queue of pending snackbars, survives
    // recompositions.
    val snackbar = remember { SnackbarHostState() }
    // The page count follows TABS.size, but the page switch below sends page 0 to join requests
    // and every other index to tree requests, so adding a third tab would show the tree page
    // twice.
    val pagerState = rememberPagerState(initialPage = 0) { TABS.size }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so one collector runs for as long as the screen stays composed. showSnackbar
    // suspends until the current snackbar is dismissed, so messages appear one at a time and in
    // the order they were sent.
    LaunchedEffect(Unit) {
        vm.messages.collect { snackbar.showSnackbar(it) }
    }

    Scaffold(
        topBar = {
            Column {
                // The title reads familyName straight from the view model rather than from the
                // collected state, so it does not recompose when state changes.
                TopAppBar(
                    title = {
                        Text("Модерация · ${vm.familyName}", maxLines = 1, overflow = TextOverflow.Ellipsis)
                    },
                    navigationIcon = {
                        BackButton(onBack = { nav.popBackStack() })
                    },
                )
                // The selected tab follows pagerState.currentPage, so a swipe moves the indicator
                // and a tab tap scrolls the pager, with no separate selection state to keep in
                // sync.
                PrimaryTabRow(selectedTabIndex = pagerState.currentPage) {
                    TABS.forEachIndexed { index, title ->
                        Tab(
                            selected = pagerState.currentPage == index,
                            onClick = { scope.launch { pagerState.scrollToTab(index) } },
                            text = {
                                Text(
                                    title,
                                    style = MaterialTheme.typography.titleSmall,
                                )
                            },
                            modifier = Modifier.heightIn(min = 48.dp),
                        )
                    }
                }
            }
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbar)
        },
    ) { padding ->
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) { page ->
            when (page) {
                // Page indexes must match the order of TABS: index 0 is "Вступление", everything
                // else is the tree page.
                0 -> JoinRequestsPage(state, vm)
                else -> TreeRequestsPage(state, vm)
            }
        }
    }
}

/**
 * Join-request tab. It switches on the joins slice of the state and passes the view model down, so
 * items can trigger decisions.
 */
@Composable
private fun JoinRequestsPage(state: FamilyModerationViewModel.UiState, model: FamilyModerationViewModel) {
    // Binding the slice to a val lets each branch smart-cast it and read message or value.
    when (val joins = state.joins) {
        is LoadState.Loading -> {
            LoadingBox()
        }
        is LoadState.Failed -> {
            // A function reference, so retry calls loadJoins with whatever defaults it declares.
            ErrorWithRetry(joins.message, onRetry = model::loadJoins)
        }
        is LoadState.Ready -> {
            // The refreshing flag is kept apart from the LoadState, so a refresh leaves the ready
            // list on screen instead of going back to the loading box.
            PullToRefreshBox(
                isRefreshing = state.refreshingJoins,
                onRefresh = { model.loadJoins(true, true) },
                modifier = Modifier.fillMaxSize(),
            ) {
                // An empty ready list still sits inside the refresh box, so the user can pull to
                // check for new requests.
                if (joins.value.isEmpty()) {
                    ScrollableEmpty("Нет заявок на вступление")
                } else {
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // Keying by id keeps each row's composition tied to its request when the
                        // list changes, for example after one is removed. Ids must be unique,
                        // because LazyColumn throws on duplicate keys.
                        items(joins.value, key = { it.id }) { r ->
                            JoinRequestItem(r, state, model)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Tree-request tab, built the same way as the join tab but over the treeRequests slice with its
 * own refreshing flag.
 */
@Composable
private fun TreeRequestsPage(state: FamilyModerationViewModel.UiState, model: FamilyModerationViewModel) {
    when (val trees = state.treeRequests) {
        is LoadState.Loading -> {
            LoadingBox()
        }
        is LoadState.Failed -> {
            // Retry reloads only the tree requests, so a failure here does not touch the join
            // tab's state.
            ErrorWithRetry(trees.message, onRetry = model::loadTreeRequests)
        }
        is LoadState.Ready -> {
            // The refresh callback uses the same two true arguments as the join tab.
            PullToRefreshBox(
                isRefreshing = state.refreshingTree,
                onRefresh = { model.loadTreeRequests(true, true) },
                modifier = Modifier.fillMaxSize(),
            ) {
                if (trees.value.isEmpty()) {
                    ScrollableEmpty("Нет заявок на изменение дерева")
                } else {
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // The same unique-id key rule as the join list applies to tree requests.
                        items(trees.value, key = { it.id }) { r ->
                            TreeRequestItem(r, state, model)
                        }
                    }
                }
            }
        }
    }
}

/** Прокручиваемая заглушка пустого списка под PullToRefreshBox. */
@Composable
private fun ScrollableEmpty(message: String) {
    // verticalScroll makes the placeholder a nested-scroll source, which PullToRefreshBox needs to
    // detect a pull. A plain Column would let no one refresh an empty list.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A fixed 120dp gap, rather than vertical centering, places the text a set distance below
        // the tabs.
        Spacer(modifier = Modifier.height(120.dp))
        Text(
            text = message,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Карточка заявки на вступление: аватар, имя и логин заявителя,
 * необязательное сообщение, кнопки решения.
 */
@Composable
internal fun JoinRequestCard(
    request: JoinRequest,
    busy: Boolean,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    // Theme values are read once here and reused by the nested texts below.
    val colors = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(
                    url = request.applicantAvatarUrl,
                    firstName = request.applicantFirstName,
                    lastName = request.applicantLastName,
                    userId = request.applicantId,
                    size = 44.dp,
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // A null applicant name becomes an empty string, so the bold line still
                    // renders with no text.
                    Text(
                        request.applicantName.orEmpty(),
                        style = typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    // The login is shown with an "@" prefix only when it is non-empty, so a blank
                    // login adds no line.
                    if (request.applicantLogin.isNotEmpty()) {
                        Text(
                            "@${request.applicantLogin}",
                            style = typography.bodyMedium,
                            color = colors.onSurfaceVariant,
                        )
                    }
                }
            }
            // Both a null and an empty message skip the spacer as well as the text, so the card
            // leaves no stray gap.
            request.message?.takeIf { it.isNotEmpty() }?.let {
                Spacer(modifier = Modifier.height(8.dp))
                Text(it, style = typography.bodyLarge)
            }
            Spacer(modifier = Modifier.height(12.dp))
            // This card and the tree-request card share the same decision row.
            DecisionButtons(busy, onApprove, onReject)
        }
    }
}

/**
 * Карточка заявки на изменение дерева: ярлык вида, человеческое описание
 * правки ([TreeRequestTexts.summary]) и её автор.
 */
@Composable
internal fun TreeRequestCard(
    request: TreeChangeRequest,
    tree: FamilyTree?,
    busy: Boolean,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    val typography = MaterialTheme.typography
    // The summary is rebuilt on every recomposition from the request kind, its payload and the
    // possibly null tree.
    val summary = TreeRequestTexts.summary(request.kind, request.payload, tree)
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                TreeRequestTexts.kindLabel(request.kind),
                style = typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // When the summary is empty, its spacer is dropped too, so the author line follows the
            // kind label directly.
            if (summary.isNotEmpty()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(summary, style = typography.bodyLarge)
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                TreeRequestTexts.authorLine(request.authorName),
                style = typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.height(12.dp))
            DecisionButtons(busy, onApprove, onReject)
        }
    }
}

/**
 * Approve and reject row. Both buttons take the same busy flag, so while busy is true neither
 * decision can be tapped.
 */
@Composable
private fun DecisionButtons(busy: Boolean, onApprove: () -> Unit, onReject: () -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1f on each button splits the row width equally, and heightIn keeps each one at
        // least 48dp tall even if the label wraps.
        Button(
            onClick = onApprove,
            enabled = !busy,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp),
        ) {
            ApproveLabel()
        }
        OutlinedButton(
            onClick = onReject,
            enabled = !busy,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp),
        ) {
            RejectLabel()
        }
    }
}
