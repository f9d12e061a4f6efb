/*
 * Renders the moderator's list of reports and sends the chosen decision on each report to the view
 * model. The screen reads a state snapshot from the view model to decide which one of four bodies
 * to show: spinner, server-not-supported text, error with retry, or the pull-to-refresh list.
 * Tapping an action on a card does not act at once; it stores the report and action as a pending
 * pair, and only the confirm button of the resulting dialog calls resolve. One-off messages from
 * the view model flow into a snackbar for as long as the screen is composed.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.garsario.garsario.feature.safety.data.AdminReport
import ru.garsario.garsario.feature.safety.data.ReportAction
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Card
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.OutlinedButton
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.TextButton

/** Форматтер дат жалоб — создаётся один раз, а не на каждую карточку. */
private val TIME: DateTimeFormatter =
    DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.forLanguageTag("ru"))

/** Экран модерации жалоб. [onBack] — возврат назад. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
public fun AdminReportsScreen(
    onBack: () -> Unit,
    vm: AdminReportsViewModel = hiltViewModel(),
) {
    // Collected with the lifecycle, so updates pause while the screen is not at least started and
    // the last snapshot is kept.
    val state by vm.state.collectAsStateWithLifecycle()
    // Remembered so the snackbar queue survives recomposition; it is the same host that is passed
    // to the Scaffold below.
    val snackbar = remember { SnackbarHostState() }
    // Holds the report and action waiting for confirmation; a non-null value is what makes the
    // dialog at the bottom appear, and setting it back to null closes it.
    var pending by remember { mutableStateOf<Pair<AdminReport, ReportAction>?>(null) }

    // Keyed on the view model, so the collector starts once and restarts only if a different view
    // model instance arrives; each message suspends until its snackbar is shown or dismissed.
    LaunchedEffect(vm) { vm.messages.collect(snackbar::showSnackbar) }


    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(if (state.items.isEmpty()) "Жалобы" else "Жалобы · ${state.items.size}")
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    IconButton(onClick = vm::load) {
                        // The refresh action and pull-to-refresh both call the same load, so
                        // either way reloads the list from scratch.
                        Icon(Icons.Default.Refresh, contentDescription = "Обновить")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The branches are checked in order, and the first match wins.
            when {
                // Not loaded with no error yet means the first load is still running.
                !state.loaded && state.error == null -> {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                }

                // This is checked before the error branch, so a server without report support
                // shows this text instead of a retry.
                state.notSupported -> {
                    CenterText("Жалобы появятся после обновления сервера.")
                }

                // Reached only when not loaded and an error is present, since the first branch
                // took the case with no error.
                !state.loaded -> {
                    // Загрузка не удалась: текст ошибки и кнопка повтора.
                    Column(
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // A null error is shown as an empty line rather than the word null.
                        Text(state.error.orEmpty(), textAlign = TextAlign.Center)
                        Spacer(Modifier.height(12.dp))
                        Button(onClick = vm::load) { Text("Повторить") }
                    }
                }

                else -> PullToRefreshBox(
                    isRefreshing = state.refreshing,
                    onRefresh = vm::load,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    if (state.items.isEmpty()) {
                        // The empty message still sits inside a LazyColumn so the pull gesture has
                        // scrollable content to react to, letting the user refresh an empty list.
                        LazyColumn(Modifier.fillMaxSize()) { item { CenterText("Жалоб нет") } }
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Keying by id keeps each card's composition tied to its report when
                            // items are removed after a resolution. Only the card whose id matches
                            // busyId shows the spinner, while every card's buttons are disabled
                            // whenever any id is busy, so one report is resolved at a time from
                            // this screen.
                            items(state.items, key = { it.id }) { report ->
                                ReportCard(
                                    report = report,
                                    busy = state.busyId == report.id,
                                    enabled = state.busyId == null,
                                    onAction = { action -> pending = report to action },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The pair is destructured into the report and its action; the dialog wording, the button
    // colour and the call made on confirm all follow from that action.
    pending?.let { (report, action) ->
        AlertDialog(
            onDismissRequest = { pending = null },
            title = {
                Text(
                    when (action) {
                        ReportAction.DeleteContent -> "Удалить контент?"
                        ReportAction.BanUser -> "Заблокировать автора?"
                        ReportAction.Dismiss -> "Отклонить жалобу?"
                    },
                )
            },
            text = {
                Text(
                    when (action) {
                        ReportAction.DeleteContent -> "${report.targetLabel} пропадёт у всех."
                        // Falls back to a generic word when the report carries no author name.
                        ReportAction.BanUser -> "${report.authorName ?: "Автор"} больше не сможет войти в HEON."
                        ReportAction.Dismiss -> "Контент останется, жалоба закроется."
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pending = null
                        vm.resolve(report, action)
                    },
                    colors = if (action == ReportAction.Dismiss) {
                        // Rejecting a report leaves the content in place, so its confirm button
                        // keeps the default colour.
                        ButtonDefaults.textButtonColors()
                    } else {
                        // Deleting content and blocking the author are destructive, so their
                        // confirm text uses the theme's error colour.
                        ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                    },
                ) {
                    Text(
                        when (action) {
                            ReportAction.DeleteContent -> "Удалить"
                            ReportAction.BanUser -> "Заблокировать"
                            ReportAction.Dismiss -> "Отклонить"
                        },
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { pending = null }) { Text("Отмена") }
            },
        )
    }
}

@Composable
internal fun CenterText(text: String) {
    // Fills all the space it is given and centres the text both ways with padding, so the same
    // helper serves the full-screen states and the empty-list item.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Shows one report's details and its action buttons, passing only the chosen action upward through
 * onAction. With busy set, a spinner replaces the whole button row; enabled only greys the buttons
 * out.
 */
@Composable
private fun ReportCard(
    report: AdminReport,
    busy: Boolean,
    enabled: Boolean,
    onAction: (ReportAction) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                "${report.targetLabel} · ${report.reasonLabel}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                buildString {
                    append("Пожаловался(ась): ").append(report.reporterName)
                    // The date is optional; when present it is added after a separator and
                    // formatted as the day, a short Russian month name and a 24-hour time.
                    report.createdAt?.let { append(" · ").append(reportTime(it)) }
                },
                style = MaterialTheme.typography.bodyMedium,
                color = scheme.onSurfaceVariant,
            )
            // The author line is left out entirely when the name is null, rather than showing a
            // placeholder.
            report.authorName?.let {
                Text(
                    "Автор: $it",
                    style = MaterialTheme.typography.bodyMedium,
                    color = scheme.onSurfaceVariant,
                )
            }
            // A preview of the reported content is drawn on a tinted surface and cut to six lines
            // with an ellipsis, so long posts keep cards short.
            report.preview?.let { preview ->
                Spacer(Modifier.height(8.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = scheme.surfaceVariant,
                ) {
                    Text(
                        preview,
                        modifier = Modifier.padding(10.dp),
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 6,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // An optional comment from the reporter is added below the preview only when present.
            report.comment?.let {
                Spacer(Modifier.height(6.dp))
                Text("Комментарий: $it", style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(10.dp))
            if (busy) {
                CircularProgressIndicator(Modifier.size(28.dp))
            } else {
                // FlowRow wraps the buttons onto a new line on narrow screens, with 4 dp between
                // rows.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Удаление контента недоступно для жалоб на пользователя.
                    if (report.targetType != "user") {
                        Button(
                            onClick = { onAction(ReportAction.DeleteContent) },
                            enabled = enabled,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = scheme.error,
                                contentColor = scheme.onError,
                            ),
                        ) { Text("Удалить контент") }
                    }
                    // Blocking the author is offered for every target type, including reports
                    // about a user.
                    OutlinedButton(onClick = { onAction(ReportAction.BanUser) }, enabled = enabled) {
                        // The text colour is chosen by hand, so it has to switch to the muted
                        // colour itself when the button is disabled.
                        Text(
                            "Заблокировать автора",
                            color = if (enabled) scheme.error else scheme.onSurfaceVariant,
                        )
                    }
                    TextButton(onClick = { onAction(ReportAction.Dismiss) }, enabled = enabled) {
                        Text("Отклонить")
                    }
                }
            }
        }
    }
}

/**
 * Converts the instant to the device's current time zone before formatting, so the same report can
 * show different clock times on devices in different zones; it reuses the single shared formatter.
 */
private fun reportTime(instant: Instant): String = TIME.format(instant.atZone(ZoneId.systemDefault()))
