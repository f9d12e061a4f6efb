/*
 * Draws the new-chat screen from NewChatViewModel's state as one LazyColumn, whose sections switch
 * on groupMode and on whether the query is blank. With a blank query it lists frequent contacts
 * and the directory; otherwise it lists search results. The people helper renders each list either
 * as group-mode toggles or as rows that open a direct chat. One-off events from the view model
 * either navigate to the new chat, replacing this screen, or show a snackbar.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.nav.NewChatRoute
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.ExtendedFloatingActionButton
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.InputChip
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/**
 * «Новый чат»: поиск людей (контакты, частые собеседники, сервер) и переход в личную переписку,
 * или режим группы — название, выбранные участники и «Создать». Новый чат открывается вместо
 * этого экрана.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun NewChatScreen(nav: NavHostController, vm: NewChatViewModel = hiltViewModel()) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, and the last
    // state stays on screen.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbars = remember { SnackbarHostState() }
    val scheme = MaterialTheme.colorScheme
    // Collected once per view model. Open pops NewChatRoute inclusively, so going back from the
    // new chat skips this screen.
    LaunchedEffect(vm) {
        vm.events.collect { e ->
            when (e) {
                is NewChatEvent.Open -> nav.navigate(e.route) { popUpTo<NewChatRoute> { inclusive = true } }
                is NewChatEvent.Message -> snackbars.showSnackbar(e.text)
            }
        }
    }
    // Keyed on the error text, so the same text set twice in a row does not show a second
    // snackbar; null shows nothing.
    LaunchedEffect(state.openError) { state.openError?.let { snackbars.showSnackbar(it) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (state.groupMode) "Новая группа" else "Новый чат") },
                navigationIcon = { IconButton(onClick = { nav.popBackStack() }, content = closeIcon) },
            )
        },
        floatingActionButton = {
            if (state.groupMode) {
                // The button keeps vm::create as its action while creating and only swaps its icon
                // for a spinner.
                ExtendedFloatingActionButton(
                    onClick = vm::create,
                    icon = {
                        if (state.creating) CircularProgressIndicator(Modifier.size(20.dp))
                        else Icon(XionIcons.check, null)
                    },
                    text = { Text("Создать") },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbars) },
    ) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
            if (state.groupMode) {
                // The group title and the chips come before the search field, and only in group
                // mode.
                item(key = "title") {
                    OutlinedTextField(
                        value = state.title,
                        onValueChange = vm::onTitle,
                        label = groupNameLabel,
                        leadingIcon = titleIcon,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                }
                if (state.selected.isNotEmpty()) {
                    item(key = "chips") {
                        FlowRow(
                            Modifier.padding(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Tapping a chip removes that person; a blank chipLabel falls back to
                            // loginLabel.
                            state.selected.forEach { u ->
                                InputChip(
                                    selected = true,
                                    onClick = { vm.remove(u.id) },
                                    label = { Text(u.chipLabel.ifBlank { u.loginLabel }) },
                                    trailingIcon = removeChipIcon,
                                )
                            }
                        }
                    }
                }
            }
            // The clear button appears only for a non-empty query, and it clears the query through
            // onQuery, the same path as typing.
            item(key = "query") {
                OutlinedTextField(
                    value = state.query,
                    onValueChange = vm::onQuery,
                    placeholder = if (state.groupMode) nameHintLabel2 else nameHintLabel,
                    leadingIcon = if (state.groupMode) searchIcon2 else searchIcon,
                    trailingIcon = if (state.query.isEmpty()) null else {
                        { IconButton(onClick = { vm.onQuery("") }, content = clearSearchIcon) }
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
            // The new-group button and the self row appear only in direct mode with a blank query;
            // the self row opens with self = true.
            if (!state.groupMode && state.query.isBlank()) {
                item(key = "newGroup") {
                    TextButton(onClick = vm::beginGroup, modifier = Modifier.padding(horizontal = 8.dp), content = newGroupButtonContent)
                }
                state.self?.let { self ->
                    item(key = "self") {
                        ListItem(
                            headlineContent = { Text("Избранное") },
                            leadingContent = { Icon(XionIcons.person, null) },
                            modifier = Modifier.clickable { vm.openPerson(self, self = true) },
                        )
                    }
                }
            }
            // A blank query, empty or only spaces, shows the stored lists; any other text shows
            // search results.
            if (state.query.isBlank()) {
                if (state.frequent.isNotEmpty()) {
                    item(key = "frequentHeader", content = frequentContactsHeader)
                    people("frequent", state.frequent, state, scheme, vm)
                }
                item(key = "contactsHeader", content = contactsHeader)
                // The spinner shows only while loading with an empty directory, so a reload over a
                // list already shown keeps the list without a spinner.
                if (state.loadingContacts && state.directory.isEmpty()) {
                    item(key = "contactsLoading") { CircularProgressIndicator(Modifier.padding(16.dp)) }
                }
                state.contactsError?.let { error ->
                    item(key = "contactsError") {
                        Text(error, Modifier.padding(horizontal = 16.dp), color = scheme.error)
                        // Retry reruns loadContacts; the error row stays while contactsError is
                        // set.
                        Button(onClick = vm::loadContacts, modifier = Modifier.padding(16.dp), content = retryLabel)
                    }
                }
                people("directory", state.directory, state, scheme, vm)
            } else {
                // The empty text appears only after a search has run and returned nothing. When
                // searchable is false, the text asks for at least two characters instead.
                if (state.searched && state.results.isEmpty()) {
                    item(key = "nothing") {
                        Text(
                            if (state.searchable) "Никого не нашли" else "Введите хотя бы 2 символа",
                            Modifier.padding(16.dp), color = scheme.onSurfaceVariant,
                        )
                    }
                }
                // A search error shows above any results rather than replacing them.
                state.searchError?.let { item(key = "searchError") { Text(it, Modifier.padding(16.dp), color = scheme.error) } }
                people("results", state.results, state, scheme, vm)
            }
        }
    }
}

/** People rows: toggles in group mode, otherwise a tap opens the direct chat. */
private fun LazyListScope.people(
    section: String,
    list: List<UserPick>,
    state: NewChatUiState,
    scheme: ColorScheme,
    vm: NewChatViewModel,
) {
    // In group mode, one PeopleResultsItem row renderer is built for the whole list, with
    // vm::toggle as its tap action.
    if (state.groupMode) {
        val row = PeopleResultsItem(list, state, scheme, vm::toggle)
        // Keys carry the section as a prefix. A user with id 42 who appears in both lists becomes
        // frequent:42 and directory:42, so the keys stay unique in the LazyColumn.
        items(list.size, key = PeopleResultsKey({ "$section:${it.id}" }, list)) { index -> with(row) { invoke(index) } }
    } else {
        items(list.size, key = PeopleResultsKey({ "$section:${it.id}" }, list)) { index ->
            val user = list[index]
            // Rows are disabled while any chat is opening, and only the row whose id equals
            // openingId shows a spinner, so one open runs at a time.
            ListItem(
                headlineContent = { PeopleResultsHeadline(user) },
                supportingContent = { PeopleResultsSupporting(user, scheme) },
                leadingContent = { PeopleResultsLeading(user) },
                trailingContent = { if (state.openingId == user.id) CircularProgressIndicator(Modifier.size(20.dp)) },
                modifier = Modifier.clickable(enabled = state.openingId == null) { vm.openPerson(user) },
            )
        }
    }
}
