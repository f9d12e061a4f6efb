/*
 * Renders the events list screen from the state the ViewModel exposes, and forwards the
 * ViewModel's navigation events and snackbar messages to the host. The Scaffold body picks one of
 * three views: an error view, a loading view, or a pull-to-refresh list. Each event card sends
 * RSVP, archive and delete actions back to the ViewModel. When the list first appears it jumps
 * once to the index from firstUpcomingIndex. A saveable flag keeps that jump from repeating.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.time.LocalDate
import java.time.ZoneId

import ru.garsario.garsario.app.nav.CreateEventRoute
import ru.garsario.garsario.app.nav.EventDetailsRoute
import ru.garsario.garsario.feature.events.common.CreateFab
import ru.garsario.garsario.feature.events.common.ResumeRefresh
import ru.garsario.garsario.feature.events.common.SectionEmpty
import ru.garsario.garsario.feature.events.common.SectionError
import ru.garsario.garsario.feature.events.common.SectionLoading
import ru.garsario.garsario.feature.events.common.SectionMessages
import ru.garsario.garsario.feature.events.common.SectionTopBar
import ru.garsario.garsario.feature.events.common.fabClearance
import ru.garsario.garsario.feature.events.data.FamilyEvent
import ru.garsario.garsario.ui.icons.XionIcons

/** Список мероприятий с откликом в один тап и Material pull-to-refresh. */
@Composable
fun EventsListScreen(
    onBack: () -> Unit,
    onNavigate: (Any) -> Unit,
    vm: EventsViewModel = hiltViewModel(),
) {
    // Collection is tied to the lifecycle, so state updates are not collected while the screen is
    // below the started state.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    SectionMessages(vm.messages, snackbarHostState)
    // Keyed on the ViewModel instance, so the collector starts once per instance and is not
    // restarted by recomposition. Each emitted route goes straight to onNavigate.
    LaunchedEffect(vm) { vm.navigation.collect { onNavigate(it) } }
    ResumeRefresh(vm::onResumed)

    Scaffold(
        topBar = { SectionTopBar("Мероприятия", onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = { CreateFab { onNavigate(CreateEventRoute()) } },
    ) { padding ->
        val events = state.events
        // The error view needs both a missing list and an error. Once events have been loaded, a
        // later load error does not replace the list.
        when {
            events == null && state.load.error != null -> {
                // The non-null assertion depends on the null check made in the branch condition
                // just above.
                SectionError(state.load.error!!, onRetry = vm::retry, padding = padding)
            }
            events == null -> SectionLoading(padding)
            else -> {
                // Pull-to-refresh wraps only the loaded content, so the gesture is not available
                // in the error or loading views.
                PullToRefreshBox(
                    isRefreshing = state.load.refreshing,
                    onRefresh = vm::refresh,
                    modifier = Modifier.fillMaxSize().padding(padding),
                ) {
                    when {
                        events.isEmpty() -> SectionEmpty(XionIcons.eventAvailableOutlined, "Нет мероприятий")
                        else -> {
                            // Сразу после загрузки стартуем с ближайшего будущего (а не с самого 1-го
                            // события): скроллим один раз -> без анимации пробежки при входе.
                            val listState = rememberLazyListState()
                            // The flag is kept with rememberSaveable, so after recreation it is
                            // still true and the saved list position is not overridden by a new
                            // jump.
                            var positioned by rememberSaveable { mutableStateOf(false) }
                            // The key is always true inside this branch, so the effect runs each
                            // time the branch enters composition. The positioned flag limits the
                            // jump to the first of those runs.
                            LaunchedEffect(events.isNotEmpty()) {
                                if (!positioned) {
                                    // The flag is set before the suspending scroll, so the jump is
                                    // not retried even if the effect is cancelled mid-scroll.
                                    positioned = true
                                    val target = firstUpcomingIndex(
                                        events, LocalDate.now(),
                                    )
                                    // A target of 0 is already the top of the list, and
                                    // scrollToItem moves there without animation.
                                    if (target > 0) listState.scrollToItem(target)
                                }
                            }
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                state = listState,
                                contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = fabClearance),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // Keying items by id keeps each card's state attached to its event
                                // across refreshes. Compose lazy lists reject duplicate keys, so
                                // ids must be unique.
                                items(events, key = { it.id }) { event ->
                                    EventCard(
                                        event = event,
                                        isAdmin = state.isAdmin,
                                        rsvpBusy = event.id in state.rsvpBusy,
                                        onRsvp = { vm.rsvp(event.id, it) },
                                        onDetails = { onNavigate(EventDetailsRoute(event.id)) },
                                        onArchive = { vm.archive(event.id) },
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
}

/**
 * Индекс ближайшего ПРЕДСТОЯЩЕГО (дата >= сегодня, по списку уже отсортированному по startsAt asc)
 * мероприятия – сразу на него и стартуем, чтобы не листать пробежкой прошлые. Если будущих нет
 * (весь список в прошлом) – на последнее (самое свежее). Чистая функция.
 */
internal fun firstUpcomingIndex(
    events: List<FamilyEvent>,
    today: LocalDate,
    zone: ZoneId = ZoneId.systemDefault(),
): Int {
    // An empty list gives 0, which the caller's target > 0 check treats as no scroll.
    if (events.isEmpty()) return 0
    // The comparison uses the calendar date in the given zone, so an event that started earlier
    // today still counts. For events yesterday, earlier today and tomorrow, the result is 1.
    val firstUpcoming = events.indexOfFirst { !it.startsAt.atZone(zone).toLocalDate().isBefore(today) }
    // If every event is in the past, the result is the last index. With three past events that is
    // 2.
    return if (firstUpcoming >= 0) firstUpcoming else events.lastIndex
}
