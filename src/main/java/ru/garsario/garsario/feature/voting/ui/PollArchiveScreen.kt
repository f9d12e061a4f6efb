/*
 * Shows the list of archived polls, picking one of four bodies from the view model's state: an
 * error with retry, a loading indicator, an empty placeholder, or a lazily built list of cards.
 * The view model's messages go to a snackbar host in the scaffold. Each card sends its poll id
 * either to the view model, to restore or delete the poll, or to the navigation callback as a
 * details route.
 */
package ru.garsario.garsario.feature.voting.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.app.nav.PollDetailsRoute
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.events.common.SectionArchiveCard
import ru.garsario.garsario.feature.events.common.SectionEmpty
import ru.garsario.garsario.feature.events.common.SectionError
import ru.garsario.garsario.feature.events.common.SectionLoading
import ru.garsario.garsario.feature.events.common.SectionMessages
import ru.garsario.garsario.feature.events.common.SectionTopBar
import ru.garsario.garsario.ui.icons.XionIcons

@Composable
fun PollArchiveScreen(
    onBack: () -> Unit,
    onNavigate: (Any) -> Unit,
    vm: PollArchiveViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below started, and the delegate re-reads the latest
    // state on each recomposition.
    val uiState by vm.state.collectAsStateWithLifecycle()
    // Remembered so the same host, with any snackbar it is showing, survives recompositions.
    val snackbarHostState = remember { SnackbarHostState() }
    SectionMessages(vm.messages, snackbarHostState)

    Scaffold(
        topBar = {
            SectionTopBar(
                title = "Архив голосований",
                onBack = onBack,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        val polls = uiState.polls
        // The full-screen error appears only while no list has loaded yet; once polls is non-null,
        // a later error falls through to the list branch, so the old items stay visible.
        if (polls == null && uiState.load.error != null) {
            SectionError(
                message = uiState.load.error!!,
                onRetry = vm::retry,
                padding = padding,
            )
        } else if (polls == null) {
            // A null list with no error means the first load is still running.
            SectionLoading(padding)
        } else {
            // The scaffold padding is applied here so both the refresh indicator and the list sit
            // below the top bar.
            PullToRefreshBox(
                isRefreshing = uiState.load.refreshing,
                onRefresh = vm::refresh,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                // The empty placeholder stays inside the refresh box, so the user can still pull
                // to reload an empty archive.
                if (polls.isEmpty()) {
                    SectionEmpty(
                        icon = XionIcons.inventory2Outlined,
                        title = "Архив пуст",
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            start = 12.dp,
                            top = 12.dp,
                            end = 12.dp,
                            bottom = 24.dp,
                        ),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Keying by poll id ties each card's state to its poll rather than its
                        // position, so restoring or deleting one poll does not shift state onto
                        // its neighbours.
                        items(
                            items = polls,
                            key = { it.id },
                        ) { poll ->
                            SectionArchiveCard(
                                title = poll.question,
                                subtitle = RuPlural.votes.count(poll.total),
                                note = "Голосование и все голоса будут удалены без возможности восстановления.",
                                onOpen = { onNavigate(PollDetailsRoute(poll.id)) },
                                onRestore = { vm.unarchive(poll.id) },
                                onDelete = { vm.delete(poll.id) },
                            )
                        }
                    }
                }
            }
        }
    }
}
