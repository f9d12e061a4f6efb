/*
 * Shows a family's subgroups as a searchable list and lets the user add one through a dialog.
 * SubgroupsScreen connects the Hilt view model to the stateless SubgroupsContent: state flows down
 * from model.state, search text goes back through onQuery, a tapped row navigates to its chat
 * route with the family id, and the floating button only sets a saveable flag that shows
 * NewSubgroupDialog, whose confirmed title goes to model.create. One-off events from the view
 * model are collected while the screen is composed and passed to the snackbar host and navigation
 * controller. SubgroupRow is internal, unlike the other helpers, so it can be used elsewhere in
 * the module.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ListItemDefaults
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController

import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.XionTheme
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.list.subgroupRoute
import ru.garsario.garsario.feature.chats.ui.list.subgroupTitle
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.ExtendedFloatingActionButton
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/** Подгруппы семьи. */
@Composable
fun SubgroupsScreen(nav: NavHostController) {
    val model: SubgroupsViewModel = hiltViewModel()
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so a
    // backgrounded screen does not keep consuming state updates.
    val state by model.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }

    // rememberSaveable keeps the dialog open across configuration changes; the name typed inside
    // it is saved separately by the dialog itself.
    var showDialog by rememberSaveable { mutableStateOf(false) }

    // Keyed on the model, so collection restarts only for a different view model instance and is
    // cancelled when the screen leaves composition.
    LaunchedEffect(model) {
        model.events.collect(
            SubgroupsEventCollector(snackbar, nav),
        )
    }

    SubgroupsContent(
        familyName = model.familyName,
        state = state,
        snackbar = snackbar,
        onBack = { nav.navigateUp() },
        onQuery = model::onQuery,
        onOpen = { nav.navigate(subgroupRoute(it, model.familyId)) },
        onCreate = { showDialog = true },
    )

    // The dialog closes before create is called, so the same dialog cannot submit twice; the
    // creating flag is checked only at the floating button.
    if (showDialog) {
        NewSubgroupDialog(
            onDismiss = { showDialog = false },
            onCreate = { title ->
                showDialog = false
                model.create(title)
            },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SubgroupsContent(
    familyName: String,
    state: SubgroupsUiState,
    snackbar: SnackbarHostState,
    onBack: () -> Unit,
    onQuery: (String) -> Unit,
    onOpen: (ChatSummary) -> Unit,
    onCreate: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "Подгруппы · $familyName",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack, content = {
                        Icon(XionIcons.arrowBack, "Назад")
                    })
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            if (state.canCreate) {
                // The button is hidden entirely without canCreate; while a create is in flight it
                // stays visible, but taps are ignored, so no new dialog opens.
                ExtendedFloatingActionButton(
                    text = { Text("Новая подгруппа") },
                    icon = { Icon(XionIcons.add, null) },
                    onClick = { if (!state.creating) onCreate() },
                )
            }
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding).imePadding()) {
            // The field always shows the query held in state and sends each edit straight to
            // onQuery, so the view model decides what the list contains.
            OutlinedTextField(
                value = state.query,
                onValueChange = onQuery,
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 4.dp),
                placeholder = { Text("Поиск") },
                leadingIcon = { Icon(XionIcons.search, null) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            )
            // An empty list gets one of two messages: a blank query, including whitespace only,
            // means no subgroups exist yet, while any other query means the search matched
            // nothing.
            if (state.subgroups.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text(
                        text = if (state.query.isBlank()) {
                            "Пока нет подгрупп"
                        } else {
                            "Ничего не найдено"
                        },
                        color = colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            } else {
                // The 96 dp bottom padding lets the last row scroll clear of the floating button.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 96.dp),
                ) {
                    // Rows are keyed by chat id, so a row keeps its identity when filtering
                    // reorders the list; the lazy list rejects two summaries with the same id.
                    itemsIndexed(state.subgroups, key = { _, c -> c.id }) { _, c ->
                        SubgroupRow(summary = c, onClick = { onOpen(c) })
                    }
                }
            }
        }
    }
}

@Composable
internal fun SubgroupRow(summary: ChatSummary, onClick: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    // The transparent container lets the Scaffold background show through. A null lastText shows
    // the no-messages placeholder. The badge appears only when unread is above zero, so zero or
    // negative counts leave the trailing slot empty.
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        leadingContent = {
            Box(
                modifier = Modifier.size(40.dp).background(
                    colorScheme.primary.copy(alpha = 0.15f),
                    CircleShape,
                ),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative and has no description; the headline text carries the
                // row's meaning.
                Icon(XionIcons.forumOutlined, null, tint = colorScheme.primary)
            }
        },
        headlineContent = { Text(subgroupTitle(summary), fontWeight = FontWeight.SemiBold) },
        supportingContent = {
            Text(
                summary.lastText ?: "Нет сообщений",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        trailingContent = if (summary.unread > 0) { { UnreadBadge(summary.unread) } } else null,
        colors = ListItemDefaults.colors(containerColor = androidx.compose.ui.graphics.Color.Transparent),
    )
}

@Composable
private fun UnreadBadge(count: Int) {
    val colorScheme = MaterialTheme.colorScheme
    // clearAndSetSemantics replaces the child Text's semantics with one description, so a screen
    // reader announces "Непрочитанных: 4" rather than a bare "4".
    Box(
        modifier = Modifier.clearAndSetSemantics {
            contentDescription = "Непрочитанных: $count"
        }.background(
            colorScheme.primary,
            RoundedCornerShape(10.dp),
        ).padding(horizontal = 7.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The count is printed in full with no upper cap, so a larger number widens the pill.
        Text(
            count.toString(),
            color = colorScheme.onPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun NewSubgroupDialog(onDismiss: () -> Unit, onCreate: (String) -> Unit) {
    // The name survives configuration changes. take(60) in onValueChange caps it: pasting 75
    // characters keeps the first 60, and the counter reads 60/60.
    var name by rememberSaveable { mutableStateOf("") }
    val requester = remember { FocusRequester() }
    // Runs once when the dialog enters composition and moves focus into the name field straight
    // away.
    LaunchedEffect(Unit) { requester.requestFocus() }
    // Confirm is enabled only when the name contains a non-whitespace character. The name is
    // passed on untrimmed, so "  Молодёжь " reaches create with its spaces.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onCreate(name) }, enabled = name.isNotBlank(), content = { Text("Создать") })
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = { Text("Отмена") })
        },
        title = { Text("Новая подгруппа") },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(60) },
                modifier = Modifier.fillMaxWidth().focusRequester(requester),
                placeholder = { Text("Название") },
                supportingText = {
                    Text("${name.length}/60")
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Done,
                ),
            )
        },
    )
}

@Preview(showBackground = true, locale = "ru")
@Composable
private fun SubgroupsPreview() {
    // The first summary fills in lastText and an unread count of 4 to show the badge; the second
    // leaves both to the constructor's defaults.
    val list = listOf(
        ChatSummary("1", "group", "Молодёжь", familyId = "f", lastText = "Кто едет в субботу?", unread = 4),
        ChatSummary("2", "group", "Старшие", familyId = "f"),
    )
    XionTheme(palette = AppPalette.lightDefault) {
        val snackbar = remember { SnackbarHostState() }
        // The preview renders the stateless content directly, so it needs no view model,
        // navigation controller or event collection.
        SubgroupsContent(
            familyName = "Соколовы",
            state = SubgroupsUiState(subgroups = list),
            snackbar = snackbar,
            onBack = {},
            onQuery = {},
            onOpen = {},
            onCreate = {},
        )
    }
}
