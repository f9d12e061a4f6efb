/*
 * Shows the list of polls with pull-to-refresh, a create button and top-bar actions. The view
 * model's state is collected while the screen is visible, its messages go to a snackbar and its
 * navigation events go to onNavigate. The body picks error, loading, empty or list depending on
 * whether polls has loaded and whether the load failed. Card actions call the view model with the
 * poll id, while details and create navigate directly.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.app.nav.CreatePollRoute
import ru.garsario.garsario.app.nav.PollArchiveRoute
import ru.garsario.garsario.app.nav.PollDetailsRoute
import ru.garsario.garsario.feature.events.common.CreateFab
import ru.garsario.garsario.feature.events.common.ResumeRefresh
import ru.garsario.garsario.feature.events.common.SectionEmpty
import ru.garsario.garsario.feature.events.common.SectionError
import ru.garsario.garsario.feature.events.common.SectionIconButton
import ru.garsario.garsario.feature.events.common.SectionLoading
import ru.garsario.garsario.feature.events.common.SectionMessages
import ru.garsario.garsario.feature.events.common.SectionTopBar
import ru.garsario.garsario.feature.events.common.fabClearance
import ru.garsario.garsario.ui.icons.XionIcons

@Composable
fun VotingScreen(
    onBack: () -> Unit,
    onNavigate: (Any) -> Unit,
    vm: VotingViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // stops updating while the screen is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    // remember keeps one SnackbarHostState across recompositions, and both SectionMessages and the
    // Scaffold's SnackbarHost must use that same instance for messages to appear.
    val snackbarHostState = remember { SnackbarHostState() }

    SectionMessages(vm.messages, snackbarHostState)
    // Keyed on vm, so collection starts once per view model instance and each emitted value is
    // passed unchanged to onNavigate.
    LaunchedEffect(vm) { vm.navigation.collect(onNavigate) }
    // vm::onResumed is handed to ResumeRefresh, which presumably calls it when the screen resumes.
    ResumeRefresh(vm::onResumed)

    Scaffold(
        topBar = {
            SectionTopBar(title = "Голосование", onBack = onBack) {
                if (state.isAdmin) {
                    // Архив — только для админа.
                    SectionIconButton(
                        icon = XionIcons.Inventory2Outlined,
                        contentDescription = "Архив",
                        onClick = { onNavigate(PollArchiveRoute) },
                    )
                }
                SectionIconButton(
                    icon = XionIcons.ForumOutlined,
                    contentDescription = "Предложения",
                    onClick = vm::openProposals,
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            CreateFab { onNavigate(CreatePollRoute()) }
        },
    ) { inner ->
        val polls = state.polls
        // Branch order matters: the error and loading screens are used only while polls is null,
        // so if a refresh fails after polls has loaded, the else branch still shows the existing
        // list.
        when {
            polls == null && state.load.error != null -> {
                // state is a delegated property, so the compiler cannot smart-cast the error
                // checked one line above; the !! relies on that check.
                SectionError(state.load.error!!, vm::retry, inner)
            }

            // No polls and no error means the first load has not finished.
            polls == null -> SectionLoading(inner)

            else -> PullToRefreshBox(
                isRefreshing = state.load.refreshing,
                onRefresh = vm::refresh,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(inner),
            ) {
                // The empty view stays inside PullToRefreshBox, so pulling can still reload an
                // empty list; the hint text depends on isAdmin.
                if (polls.isEmpty()) {
                    SectionEmpty(
                        icon = XionIcons.HowToVoteOutlined,
                        title = "Пока нет голосований",
                        hint = if (state.isAdmin) "Создайте первое — кнопка внизу" else "Предложите вопрос — кнопка внизу",
                    )
                } else {
                    // Bottom padding uses fabClearance instead of 12.dp, leaving extra space below
                    // the last card.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            start = 12.dp,
                            top = 12.dp,
                            end = 12.dp,
                            bottom = fabClearance,
                        ),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Items are keyed by poll id, and LazyColumn throws if two polls share an
                        // id; a card is marked busy while its id is in state.busy.
                        items(polls, key = { it.id }) { p ->
                            PollCard(
                                poll = p,
                                now = state.now,
                                isAdmin = state.isAdmin,
                                busy = p.id in state.busy,
                                onVote = { vm.vote(p.id, it) },
                                onVoteCustom = { vm.voteCustom(p.id, it) },
                                onDetails = { onNavigate(PollDetailsRoute(p.id)) },
                                onArchive = { vm.archive(p.id) },
                                onDelete = { vm.delete(p.id) },
                            )
                        }
                    }
                }
            }
        }
    }
}
