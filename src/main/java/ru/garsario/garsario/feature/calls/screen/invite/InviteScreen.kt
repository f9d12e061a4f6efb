/*
 * Lets the user search contacts and invite them into the current call, then hands the result back
 * to the previous screen. InviteScreen reads three flows from InviteViewModel (list state, call
 * engine state and error text) and also collects its one-shot events. A Close event writes the
 * invited result into the saved state of the entry below this one and then pops this screen. A
 * Message event shows a snackbar. System back and the top-bar arrow both go through vm.close, so
 * the result is delivered the same way either way. Each PersonRow works out its status from the
 * live call peers, the call's invited list and the view model's justInvited set.
 */
package ru.garsario.garsario.feature.calls.screen.invite

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.theme.accessibleTone
import ru.garsario.garsario.feature.calls.screen.CallColors
import ru.garsario.garsario.feature.events.common.popFrom
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.OutlinedTextField

/** Saved-state key under which the invite result is handed to the entry below this screen. */
const val INVITE_RESULT_KEY = "call_invite_result"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InviteScreen(entry: NavBackStackEntry, nav: NavHostController) {
    val vm: InviteViewModel = hiltViewModel()
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // updates that arrive in the background show up on return.
    val state by vm.ui.collectAsStateWithLifecycle()
    val call by vm.call.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val snack = remember { SnackbarHostState() }
    val focusManager = LocalFocusManager.current

    // Keyed on vm, so one collector runs for this view model instance and recomposition does not
    // restart it. Events are only handled while the screen is composed.
    LaunchedEffect(vm) {
        vm.events.collect { ev ->
            when (ev) {
                is InviteViewModel.Event.Close -> {
                    // The result must be written before popping. entryBelow finds this entry's
                    // position in the current back stack, and once popFrom removes the entry that
                    // lookup returns null. If nothing sits below this screen, the result is
                    // silently dropped.
                    nav.entryBelow(entry)?.savedStateHandle?.set(INVITE_RESULT_KEY, ev.invited)
                    nav.popFrom(entry)
                }
                is InviteViewModel.Event.Message -> launch { snack.showSnackbar(ev.text) }
            }
        }
    }

    // System back is intercepted rather than popping directly, so the view model can emit Close
    // carrying the invited result.
    BackHandler { vm.close() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Позвать в разговор") },
                navigationIcon = {
                    IconButton(onClick = vm::close) {
                        Icon(
                            imageVector = XionIcons.arrowBack,
                            contentDescription = "Назад",
                        )
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { scaffold ->
        Column(
            Modifier.fillMaxSize().padding(scaffold).consumeWindowInsets(scaffold).imePadding()
        ) {
            // Filtering is driven by setQuery on every keystroke. The Search IME action only hides
            // the keyboard.
            OutlinedTextField(
                value = state.query,
                onValueChange = vm::setQuery,
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
                placeholder = { Text("Поиск контакта") },
                leadingIcon = {
                    Icon(
                        imageVector = XionIcons.search,
                        contentDescription = null,
                    )
                },
                trailingIcon = if (state.query.isNotEmpty()) {
                    { IconButton(onClick = { vm.setQuery(""); focusManager.clearFocus() }) {
                        Icon(
                            imageVector = XionIcons.close,
                            contentDescription = "Очистить",
                        )
                    } }
                } else null,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                singleLine = true,
            )
            // The 2dp bar sits above the list and shows whenever loading is true, even when some
            // rows are already present.
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
            val sections = state.sections
            // weight(1f) gives the list all the height that is left, so the error text below stays
            // on screen instead of being pushed off by a long list.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // When there are no rows, the message depends on loading: "Загружаем список…"
                // while loading, "Никого не нашлось" once loading has finished.
                if (sections.isEmpty) {
                    Text(
                        if (state.loading) "Загружаем список…" else "Никого не нашлось",
                        modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 40.dp),
                        style = MaterialTheme.typography.bodyLarge,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    LazyColumn(contentPadding = PaddingValues(bottom = 12.dp)) {
                        if (sections.recent.isNotEmpty()) {
                            item(key = "h-recent") { SectionHeader("Недавние") }
                            // The "r-" and "a-" prefixes keep keys distinct when the same person
                            // appears in both sections. LazyColumn throws on duplicate keys.
                            items(sections.recent, key = { "r-${it.id}" }) { person ->
                                PersonRow(person, call, state.justInvited) { vm.invite(it) }
                            }
                        }
                        if (sections.rest.isNotEmpty()) {
                            item(key = "h-all") { SectionHeader("Все контакты") }
                            items(sections.rest, key = { "a-${it.id}" }) { person ->
                                PersonRow(person, call, state.justInvited) { vm.invite(it) }
                            }
                        }
                    }
                }
            }
            // Error text is shown below the list, inside the ime-padded column, so it stays above
            // the keyboard.
            error?.let {
                Text(
                    text = it,
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                    style = MaterialTheme.typography.bodyLarge,
                    fontSize = 16.sp,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
private fun SectionHeader(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * One contact row whose status has three levels checked in order: already a call peer, invited, or
 * neither. For example, a person who is both in call.peers and in justInvited shows "уже в
 * разговоре" and the phone icon, because alreadyIn is tested first in both when blocks.
 */
@Composable
private fun PersonRow(
    person: InvitePerson,
    call: CallEngineState,
    justInvited: Set<String>,
    onCall: (InvitePerson) -> Unit,
) {
    val alreadyIn = call.peers.any { it.userId == person.id }
    // A person counts as waiting if their id is either in the view model's justInvited set or in
    // the call engine's invited list.
    val waiting = person.id in justInvited || call.invited.any { it.id == person.id }
    val scheme = MaterialTheme.colorScheme
    val accentBase = CallColors.speaking
    // The toned accent is only recomputed when the surface color changes. accentBase is not a
    // remember key.
    val accent = remember(scheme.surface) { accessibleTone(accentBase, scheme.surface, 3.0) }
    // Only people already in the call lose the click. Rows in the waiting state stay clickable, so
    // onCall can fire again for them.
    val modifier = if (!alreadyIn)
        Modifier.clickable(onClickLabel = "позвать в разговор") { onCall(person) }
    else Modifier
    ListItem(
        modifier = modifier,
        headlineContent = { Text(person.name, fontSize = 17.sp) },
        supportingContent = when {
            // The inner braces form the composable slot lambda. The outer braces are just the
            // when-branch block that returns it.
            alreadyIn -> { { Text("уже в разговоре") } }
            waiting -> { { Text("приглашено…") } }
            else -> null
        },
        leadingContent = {
            UserAvatar(
                url = person.avatarUrl,
                firstName = person.firstName,
                lastName = person.lastName,
                userId = person.id,
                size = 44.dp,
            )
        },
        trailingContent = {
            when {
                alreadyIn -> Icon(
                    imageVector = XionIcons.phoneInTalk,
                    contentDescription = null,
                    tint = accent,
                )
                waiting -> Icon(
                    imageVector = XionIcons.hourglassTop,
                    contentDescription = null,
                    tint = accent,
                )
                else -> Icon(
                    imageVector = XionIcons.addCall,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                )
            }
        },
    )
}

/** The back-stack entry just below [backStackEntry], or null if there is none. */
private fun NavHostController.entryBelow(backStackEntry: NavBackStackEntry): NavBackStackEntry? {
    // Matching is by entry id, not by destination, so the right entry is found even when the same
    // route appears more than once.
    val stack = currentBackStack.value
    val index = stack.indexOfFirst { it.id == backStackEntry.id }
    // For a stack [A, B, Invite], index 2 gives B. An index of 0 (bottom of the stack) or -1 (not
    // found) gives null.
    return if (index > 0) stack[index - 1] else null
}
