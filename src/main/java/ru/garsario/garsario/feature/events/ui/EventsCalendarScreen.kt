/*
 * Shows a month calendar pager above the list of events for the day the user picked, all inside
 * one pull-to-refresh scroll. State comes from the view model's flow, messages go to the snackbar,
 * navigation events go to onNavigate, and the view model is told about every resume. The picked
 * day is kept as an epoch day in saveable state. Events are grouped by date once per events list,
 * and that one map feeds both the per-day counts in the grid and the list below it.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.time.LocalDate
import java.time.YearMonth

import ru.garsario.garsario.app.nav.CreateEventRoute
import ru.garsario.garsario.app.nav.EventDetailsRoute
import ru.garsario.garsario.app.nav.EventsArchiveRoute
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.events.common.CreateFab
import ru.garsario.garsario.feature.events.common.ResumeRefresh
import ru.garsario.garsario.feature.events.common.SectionError
import ru.garsario.garsario.feature.events.common.SectionIconButton
import ru.garsario.garsario.feature.events.common.SectionLoading
import ru.garsario.garsario.feature.events.common.SectionMessages
import ru.garsario.garsario.feature.events.common.SectionTopBar
import ru.garsario.garsario.feature.events.common.fabClearance
import ru.garsario.garsario.feature.events.common.sectionCardColors
import ru.garsario.garsario.feature.events.common.sectionCardShape
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Card

/** Раздел «Мероприятия» — режим «Календарь»: месячная сетка поверх карточек дня. */
@Composable
fun EventsCalendarScreen(
    onBack: () -> Unit,
    onNavigate: (Any) -> Unit,
    vm: EventsViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so no updates are taken while the screen is below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    SectionMessages(vm.messages, snackbarHostState)
    // Keyed on vm, so collection restarts only if the view model instance changes; each emitted
    // navigation target is passed to onNavigate.
    LaunchedEffect(vm) { vm.navigation.collect(onNavigate) }
    ResumeRefresh { vm.onResumed() }

    // «Сегодня» берётся из локальной даты устройства и пересчитывается при каждом возврате
    // в приложение (ON_RESUME). Выбранный день хранится в Saveable в виде epoch-day.
    var todayLive by remember { mutableStateOf(LocalDate.now()) }
    // Runs on every resume; there is nothing to undo on pause, so the cleanup block is empty.
    LifecycleResumeEffect(Unit) {
        todayLive = LocalDate.now()
        onPauseOrDispose {}
    }
    // Only the first composition takes the device date; later resumes update todayLive but never
    // move the user's selection. A Long survives recreation through saved instance state.
    var selectedEpochDay by rememberSaveable { mutableStateOf(LocalDate.now().toEpochDay()) }
    // Rebuilt on every recomposition, so the selection has one source of truth; for example, epoch
    // day 0 gives 1970-01-01.
    val selected = LocalDate.ofEpochDay(selectedEpochDay)
    val today = todayLive

    // Пейджер открывается на месяце выбранного дня; число страниц задаёт предел, отсчитанный от сегодня.
    val limitMonth = remember(today) { CalendarGrid.lastMonth(today) }
    // initialPage applies only when the pager state is first created. Later day clicks do not
    // scroll the pager, while the pageCount lambda is re-read, so a new limitMonth changes the
    // page count.
    val cal =
        rememberPagerState(
            initialPage = CalendarGrid.pageOf(YearMonth.from(selected), limitMonth),
            pageCount = { CalendarGrid.monthCount(limitMonth) },
        )

    Scaffold(
        topBar = {
            SectionTopBar("Мероприятия", onBack) {
                // The archive entry is shown only to admins; proposals are available to everyone.
                if (state.isAdmin) {
                    SectionIconButton(
                        XionIcons.inventory2Outlined,
                        "Архив",
                        { onNavigate(EventsArchiveRoute) },
                    )
                }
                SectionIconButton(XionIcons.forumOutlined, "Предложения", vm::openProposals)
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = { CreateFab { onNavigate(CreateEventRoute()) } },
    ) { padding ->
        val events = state.events
        // Order matters: the error screen appears only when no events have ever loaded. Once a
        // list exists, it stays on screen during later loads and failures.
        when {
            events == null && state.load.error != null ->
                SectionError(state.load.error!!, vm::retry, padding)
            events == null -> SectionLoading(padding)
            else -> {
                // Keyed on the events instance, so regrouping happens only when a new list
                // arrives. LocalDate keys compare by value, so byDay[selected] finds the right
                // day.
                val byDay = remember(events) { CalendarGrid.byDay(events) }
                // A day with no entry in the map gives an empty list, which selects the
                // empty-state item below.
                val dayEvents = byDay[selected].orEmpty()
                // Всё в одном скролле: календарь — первый item, под ним заголовок дня и карточки.
                PullToRefreshBox(
                    isRefreshing = state.load.refreshing,
                    onRefresh = vm::refresh,
                    modifier = Modifier.fillMaxSize().padding(padding),
                ) {
                    // The bottom padding lets the last card scroll clear of the floating create
                    // button.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = fabClearance),
                    ) {
                        // The pager state is held outside this item, so the shown month survives
                        // when the item scrolls off and is disposed.
                        item("calendar") {
                            Card(
                                modifier = Modifier.fillMaxWidth().padding(12.dp),
                                shape = sectionCardShape,
                                colors = sectionCardColors(),
                            ) {
                                // Counts come from the same map as the list; a click changes
                                // selectedEpochDay, which recomposes the day title and cards.
                                MonthCalendar(
                                    pagerState = cal,
                                    today = today,
                                    selected = selected,
                                    eventCount = { byDay[it].orEmpty().size },
                                    onDayClick = { selectedEpochDay = it.toEpochDay() },
                                )
                            }
                        }
                        item("dayTitle") {
                            Text(
                                RuFormats.calendarSelectedDayTitle(selected, dayEvents.size),
                                Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 6.dp).semantics { heading() },
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                        // The title item stays even when the day is empty, so the header always
                        // states the chosen date and its count.
                        if (dayEvents.isEmpty()) {
                            item("empty") {
                                Text(
                                    "На выбранный день мероприятий нет",
                                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 24.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        } else {
                            // Event ids must be unique within the day, because LazyColumn rejects
                            // duplicate keys. All cards share one content type.
                            items(dayEvents, key = { it.id }, contentType = { null }) { e ->
                                EventCard(
                                    event = e, isAdmin = state.isAdmin,
                                    rsvpBusy = state.rsvpBusy.contains(e.id),
                                    onRsvp = { s -> vm.rsvp(e.id, s) },
                                    onDetails = { onNavigate(EventDetailsRoute(e.id)) },
                                    onArchive = { vm.archive(e.id) },
                                    onDelete = { vm.delete(e.id) },
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
