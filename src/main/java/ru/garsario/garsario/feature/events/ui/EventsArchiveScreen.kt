/*
 * Shows archived events as a Compose screen backed by a Hilt-provided EventsArchiveViewModel. The
 * screen collects the view model's state with lifecycle awareness and routes its messages into a
 * snackbar. Whether events have loaded and whether a load error exists decide which body is shown.
 * A loaded list sits inside pull-to-refresh, and each card sends open to the caller's navigation
 * callback and restore or delete to the view model by event id.
 */
package ru.garsario.garsario.feature.events.ui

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
import ru.garsario.garsario.app.nav.EventDetailsRoute
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.events.common.SectionArchiveCard
import ru.garsario.garsario.feature.events.common.SectionEmpty
import ru.garsario.garsario.feature.events.common.SectionError
import ru.garsario.garsario.feature.events.common.SectionLoading
import ru.garsario.garsario.feature.events.common.SectionMessages
import ru.garsario.garsario.feature.events.common.SectionTopBar
import ru.garsario.garsario.ui.icons.XionIcons

@Composable
fun EventsArchiveScreen(
    onBack: () -> Unit,
    onNavigate: (Any) -> Unit,
    vm: EventsArchiveViewModel = hiltViewModel(),
) {
    val state by vm.state.collectAsStateWithLifecycle()
    // remember keeps one SnackbarHostState across recompositions, so queued snackbars survive
    // state updates.
    val snackbarHostState = remember { SnackbarHostState() }
    // The same host state goes to SnackbarHost below; both must share this instance for messages
    // to appear.
    SectionMessages(vm.messages, snackbarHostState)

    Scaffold(
        topBar = {
            SectionTopBar(title = "Архив мероприятий", onBack = onBack)
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        val events = state.events
        // Order matters: the error case is tested before the plain null case. With events null and
        // an error set, the error view shows; with events null and no error, the spinner shows;
        // once events exist, the list shows even if an error is present.
        when {
            events == null && state.load.error != null -> {
                // The non-null assertion relies on the branch condition having just checked the
                // error.
                SectionError(state.load.error!!, vm::retry, padding)
            }

            events == null -> SectionLoading(padding)
            else -> {
                // The Scaffold padding is applied here so the list and refresh indicator stay
                // below the top bar.
                PullToRefreshBox(
                    isRefreshing = state.load.refreshing,
                    onRefresh = vm::refresh,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                ) {
                    // The empty state stays inside PullToRefreshBox, so the user can still pull to
                    // reload an empty archive.
                    if (events.isEmpty()) {
                        SectionEmpty(
                            icon = XionIcons.Inventory2Outlined,
                            title = "Архив пуст",
                        )
                    } else {
                        // Content padding is 12dp on the start, top and end and 24dp at the
                        // bottom, with 10dp between cards.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(12.dp, 12.dp, 12.dp, 24.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Keying by id keeps each card's identity when a restore or delete
                            // removes an item and the others shift.
                            items(
                                items = events,
                                key = { it.id },
                            ) { event ->
                                SectionArchiveCard(
                                    title = event.title,
                                    subtitle = RuFormats.eventArchiveStart(event.startsAt),
                                    note = "Мероприятие и все ответы будут удалены без возможности восстановления.",
                                    onOpen = { onNavigate(EventDetailsRoute(event.id)) },
                                    onRestore = { vm.unarchive(event.id) },
                                    onDelete = { vm.delete(event.id) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
