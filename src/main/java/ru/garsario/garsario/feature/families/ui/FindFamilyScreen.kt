/*
 * Lets the user search families by surname and ask to join one. FindFamilyScreen keeps the typed
 * query and the id of the family whose dialog is open in saveable local state, passes edits and
 * search submits to FindFamilyViewModel, and draws everything else from its state flow: tooShort,
 * loading, searched, results, joinStates and sendingId. One-off texts from the view model's
 * messages flow appear as snackbars. FoundFamilyCard draws one result and picks a join button or a
 * status badge from its JoinState.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.families.data.Family
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Card
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.feature.settings.ui.TooltipIconButton as LabeledIconButton

@Composable
fun FindFamilyScreen(
    nav: NavHostController,
    vm: FindFamilyViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so the flow is not collected while the screen is stopped.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbars = remember { SnackbarHostState() }
    // The query text lives only here: onQueryChanged gets no argument, and the view model sees the
    // text only when search is called.
    var query by rememberSaveable { mutableStateOf("") }
    // Id of the family whose join dialog is open
    var joinTargetId by rememberSaveable { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    val manager = LocalFocusManager.current

    // This runs for the screen's whole life. showSnackbar suspends until the snackbar is
    // dismissed, so queued messages appear one at a time.
    LaunchedEffect(Unit) { vm.messages.collect { snackbars.showSnackbar(it) } }
    // Focusing the field on entry opens the keyboard at once. requestFocus can throw if the
    // requester is not yet attached, and runCatching stops that from crashing the first frame.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Найти семью") },
                navigationIcon = { BackButton { nav.popBackStack() } },
            )
        },
        snackbarHost = { SnackbarHost(snackbars) },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // Each edit stores the text first and then notifies the view model, which sets
            // tooShort and the other flags shown below.
            OutlinedTextField(
                value = query,
                onValueChange = {
                    query = it
                    vm.onQueryChanged()
                },
                placeholder = { Text("Введите фамилию") },
                leadingIcon = { Icon(XionIcons.search, contentDescription = null) },
                singleLine = true,
                supportingText =
                    if (state.tooShort) {
                        {
                            Text(
                                "Слишком короткий запрос",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    } else {
                        null
                    },
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        imeAction = ImeAction.Search,
                    ),
                keyboardActions = KeyboardActions(onSearch = { manager.clearFocus(); vm.search(query) }),
                trailingIcon = {
                    LabeledIconButton(XionIcons.arrowForward, "Искать", {
                        // The trailing button does the same as the keyboard's Search action: it
                        // clears focus, which hides the keyboard, then searches with the current
                        // text.
                        manager.clearFocus(); vm.search(query)
                    })
                },
                modifier = Modifier.fillMaxWidth().padding(16.dp).focusRequester(focus),
            )

            // The bar is drawn above the message or list, not in place of them, so old results
            // stay visible during a new search.
            if (state.loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

            // Branch order matters. With empty results, searched true and loading true, the first
            // branch fails and the second shows the start hint until loading ends; only then does
            // "nothing found" appear.
            when {
                state.results.isEmpty() && state.searched && !state.loading ->
                    CenterMessage("Ничего не найдено")
                state.results.isEmpty() -> CenterMessage("Начните поиск по фамилии")
                else ->
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Keying by id keeps each card's identity when results change. Lazy list
                        // keys must be unique, so results must not repeat an id. A family missing
                        // from joinStates is treated as CanJoin.
                        items(state.results, key = { it.id }) { family ->
                            FoundFamilyCard(
                                family,
                                state.joinStates[family.id] ?: JoinState.CanJoin,
                                state.sendingId == family.id,
                                { joinTargetId = family.id },
                            )
                        }
                    }
            }
        }
    }

    // The dialog is looked up by id in the current results. If a new search drops that family, the
    // dialog vanishes while joinTargetId stays set, and it reappears if the family returns. It
    // closes on dismiss or when vm.join runs its completion callback.
    state.results.firstOrNull { it.id == joinTargetId }?.let { family ->
        JoinRequestDialog(family.name, state.sendingId == family.id,
            { message ->
                vm.join(family, message) { joinTargetId = null }
            },
            { joinTargetId = null },
        )
    }
}

/**
 * Renders one search result: the name and member count on the left, and an action or status on the
 * right.
 */
@Composable
private fun FoundFamilyCard(
    family: Family,
    joinState: JoinState,
    sending: Boolean,
    onJoin: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 72.dp).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all leftover width, so the button or badge keeps
            // its own size. A long name wraps to two lines and then ends in an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(
                    family.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // RuPlural.members formats membersCount into the member-count line.
                Text(
                    RuPlural.members.count(family.membersCount),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(12.dp))
            // The when covers CanJoin, Sent and Member. Only CanJoin is interactive, and its
            // button is disabled while this family's request is being sent, which blocks a second
            // tap.
            when (joinState) {
                JoinState.CanJoin ->
                    Button(onClick = onJoin, enabled = !sending, modifier = Modifier.heightIn(min = 48.dp)) { Text("Вступить") }
                JoinState.Sent -> StatusBadge("Заявка отправлена", BadgeTone.Warning)
                JoinState.Member -> StatusBadge("Вы участник", BadgeTone.Secondary)
            }
        }
    }
}
