package ru.garsario.garsario.feature.contacts.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.feature.contacts.data.MatchedContact
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.TextButton

/**
 * As a top-level val, one lambda instance is reused everywhere.
 */
private val titleKnownInHeon: @Composable () -> Unit = { Text("Знакомые в HEON") }

private val doneButtonText: @Composable RowScope.() -> Unit = { Text("Готово") }

/**
 * A null content description makes the icon decorative, so screen readers announce only the label.
 * The 8.dp spacer keeps the icon off the text.
 */
private val allowAndFindButton: @Composable RowScope.() -> Unit = { Icon(XionIcons.search, null); Spacer(Modifier.width(8.dp)); Text("Разрешить и найти") }

private val skipButtonText: @Composable RowScope.() -> Unit = { Text("Пропустить") }

private val writeButtonText: @Composable RowScope.() -> Unit = { Text("Написать") }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ContactsMatchScreen(
    onDone: () -> Unit,
    onOpenRoute: (Any) -> Unit,
    vm: ContactsMatchViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // The same scan action starts the first run from the intro and the retry from the error
    // screen.
    val scan = rememberContactsScan(vm)

    // Keyed on vm, so collection restarts only if the ViewModel instance changes. showSnackbar
    // suspends until the snackbar is dismissed, so messages are shown one at a time.
    LaunchedEffect(vm) {
        vm.messages.collect { it?.let { m -> snackbar.showSnackbar(m) } }
    }
    // Routes are collected in their own effect so that navigation is never held up by a snackbar
    // that is still on screen.
    LaunchedEffect(vm) {
        vm.routes.collect { onOpenRoute(it) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Контакты", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    ContactsIconButton(XionIcons.arrowBack, "Назад", onDone)
                },
                actions = {
                    TextButton(onClick = onDone) { Text("Пропустить") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // Branch order sets priority. The intro shows until a scan starts. Loading hides every
            // other state. Found matches stay on screen even when an error is also set, so the
            // error screen appears only when there is nothing to list.
            when {
                !state.started -> Intro(onRun = scan, onSkip = onDone)
                state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // Denial offers only a way to continue. No retry is shown here.
                state.denied -> Message(
                    icon = true,
                    title = "Доступ к контактам не выдан",
                    text = null,
                    primary = null,
                    secondary = "Продолжить" to onDone,
                )
                state.matches.isNotEmpty() -> Results(
                    matches = state.matches,
                    busy = state.busy,
                    onWrite = vm::write,
                )
                // state is a delegated property, so the null check above does not smart-cast;
                // hence the !! here.
                state.error != null -> Message(
                    icon = false,
                    title = "Не удалось проверить контакты",
                    text = contactsErrorText(state.error!!),
                    primary = "Повторить" to scan,
                    secondary = "Продолжить" to onDone,
                )
                else -> Message(
                    icon = false,
                    title = "Пока никого из ваших контактов нет в HEON",
                    text = null,
                    primary = "Продолжить" to onDone,
                    secondary = null,
                    searchIcon = true,
                )
            }
        }
    }
}

@Composable
private fun Intro(onRun: () -> Unit, onSkip: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(
                XionIcons.contactsOutlined,
                null,
                Modifier.size(72.dp),
                colors.primary,
            )
            Spacer(Modifier.height(20.dp))
            Text(
                "Найдём знакомых",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Разрешите доступ к телефонной книге — покажем, кто из ваших контактов уже пользуется HEON. " +
                    "Номера используются только для поиска совпадений.",
                style = MaterialTheme.typography.bodyLarge,
                color = colors.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
            Button(onClick = onRun) { Text("Найти знакомых") }
            TextButton(onClick = onSkip) { Text("Пропустить") }
        }
    }
}

/**
 * Both icons can appear together, stacked in this order. A null text, primary or secondary omits
 * that element. The primary action is a filled Button and the secondary one a TextButton.
 */
@Composable
private fun Message(
    icon: Boolean,
    title: String,
    text: String?,
    primary: Pair<String, () -> Unit>?,
    secondary: Pair<String, () -> Unit>?,
    searchIcon: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            if (icon) {
                Icon(
                    XionIcons.contactsOutlined,
                    null,
                    Modifier.size(64.dp),
                    colors.onSurfaceVariant.copy(alpha = 0.6f),
                )
                Spacer(Modifier.height(16.dp))
            }
            if (searchIcon) {
                Icon(
                    XionIcons.personSearchOutlined,
                    null,
                    Modifier.size(64.dp),
                    colors.primary.copy(alpha = 0.5f),
                )
                Spacer(Modifier.height(16.dp))
            }
            Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            if (text != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text,
                    style = MaterialTheme.typography.bodyLarge,
                    color = colors.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(16.dp))
            primary?.let { (label, onClick) -> Button(onClick = onClick) { Text(label) } }
            secondary?.let { (label, onClick) -> TextButton(onClick = onClick) { Text(label) } }
        }
    }
}

@Composable
private fun Results(matches: List<MatchedContact>, busy: Boolean, onWrite: (MatchedContact) -> Unit) {
    LazyColumn(Modifier.fillMaxSize()) {
        // Keys must be unique within the list, because a duplicate id makes LazyColumn throw. The
        // key also keeps each row's state attached to its contact when the list changes.
        items(matches, key = { it.id }) { contact ->
            ContactsMatchItem(contact, busy, onWrite)
        }
    }
}

@Composable
private fun ContactsMatchItem(contact: MatchedContact, busy: Boolean, onWrite: (MatchedContact) -> Unit) {
    ListItem(
        headlineContent = { Text(contact.displayName, maxLines = 1) },
        supportingContent = { Text(contact.loginLabel) },
        trailingContent = {
            TextButton(onClick = { onWrite(contact) }, enabled = !busy, content = writeButtonText)
        },
    )
}
