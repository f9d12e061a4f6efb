/*
 * Renders the admin panel as one pull-to-refresh list built from AdminViewModel state flows: the
 * heritage photo, the statistics, a search field and the user rows. User input goes back to the
 * view model. Refresh calls vm.refresh, a picked image goes to vm.uploadHeritage, and typing calls
 * vm.setQuery. Removing admin rights from an admin, or blocking an active user, is first held in a
 * local pending value and reaches the view model only after the dialog is confirmed. Granting
 * admin and unblocking go straight through. Snackbar text comes from vm.messages.
 */
package ru.garsario.garsario.feature.admin.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItemDefaults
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.SubcomposeAsyncImage
import ru.garsario.garsario.feature.admin.data.AdminStats
import ru.garsario.garsario.feature.admin.data.AdminUser
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.feature.settings.ui.SettingsCard
import ru.garsario.garsario.feature.settings.ui.TooltipIconButton
import ru.garsario.garsario.feature.settings.ui.accentTextOn
import ru.garsario.garsario.feature.settings.ui.mutedTextOn
import ru.garsario.garsario.feature.settings.ui.settingsCardColor
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.DropdownMenu
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Takes the view model from Hilt by default, so a caller only has to supply the back action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminScreen(onBack: () -> Unit, vm: AdminViewModel = hiltViewModel()) {
    // collectAsStateWithLifecycle gathers values only while the lifecycle is at least STARTED, so
    // hidden screens do not recompose on new values.
    val stats by vm.stats.collectAsStateWithLifecycle()
    val users by vm.users.collectAsStateWithLifecycle()
    val refreshing by vm.refreshing.collectAsStateWithLifecycle()
    val heritageUrl by vm.heritageUrl.collectAsStateWithLifecycle()
    val heritageBusy by vm.heritageBusy.collectAsStateWithLifecycle()
    val query by vm.query.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Held with remember, not rememberSaveable, so an activity recreation such as a rotation drops
    // it and any open confirmation dialog closes.
    var pending by remember { mutableStateOf<PendingAction?>(null) }

    // Keyed on vm, so collection restarts only if another view model instance arrives.
    // showSnackbar suspends until the current snackbar goes away, so messages appear one at a time
    // in arrival order.
    LaunchedEffect(vm) { vm.messages.collect { snackbar.showSnackbar(it) } }

    // PickVisualMedia hands back a null URI when the user cancels, so only an actual choice starts
    // an upload.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) vm.uploadHeritage(uri) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Админ-панель") },
                navigationIcon = { BackButton(onBack) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = vm::refresh,
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // The first three items are fixed sections, and user rows are appended after them as
            // separate lazy items.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
                item {
                    HeritageSection(
                        url = heritageUrl,
                        busy = heritageBusy,
                        onPick = {
                            picker.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        },
                    )
                    Spacer(Modifier.height(24.dp))
                }
                item {
                    // Loading is matched without `is`, so it is a single object, while Failed and
                    // Ready are types carrying a message or a value.
                    when (val state = stats) {
                        Loadable.Loading -> CenteredProgress()
                        is Loadable.Failed -> Text(state.message)
                        is Loadable.Ready -> StatsGrid(state.value)
                    }
                    Spacer(Modifier.height(24.dp))
                }
                item {
                    Text(
                        "Пользователи",
                        modifier = Modifier.semantics { heading() },
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = query,
                        onValueChange = vm::setQuery,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        placeholder = { Text("Имя, email или телефон") },
                        leadingIcon = { Icon(XionIcons.search, null) },
                        trailingIcon = if (query.isNotEmpty()) {
                            {
                                // This slot exists only while the query is non-empty; null removes
                                // it. Clearing goes through vm.setQuery(""), the same path as
                                // typing.
                                TooltipIconButton(
                                    icon = XionIcons.clear,
                                    label = "Очистить",
                                    onClick = { vm.setQuery("") },
                                )
                            }
                        } else {
                            null
                        },
                        singleLine = true,
                    )
                }
                // Users are emitted as their own LazyColumn items rather than inside one item, so
                // only visible rows are composed.
                when (val state = users) {
                    Loadable.Loading -> item { CenteredProgress() }
                    is Loadable.Failed -> item { Text(state.message) }
                    is Loadable.Ready -> {
                        // An empty Ready list shows the placeholder text, and the following items
                        // call adds nothing.
                        if (state.value.isEmpty()) {
                            item { Text("Нет пользователей") }
                        }
                        // Keying by user id keeps each row's saved state, such as its open menu,
                        // with the same user when the list is filtered or reordered.
                        items(state.value, key = { it.id }) { user ->
                            UserRow(
                                user = user,
                                onToggleAdmin = {
                                    // Removing admin rights asks for confirmation first.
                                    if (user.isAdmin) {
                                        // Example: if user.isAdmin is true, this stores a
                                        // RemoveAdmin action and the dialog below appears; if
                                        // false, toggleAdmin runs at once with no dialog.
                                        pending = PendingAction(user, PendingAction.Kind.RemoveAdmin)
                                    } else {
                                        vm.toggleAdmin(user)
                                    }
                                },
                                onToggleActive = {
                                    // Blocking asks for confirmation first.
                                    if (user.isActive) {
                                        // An active user is staged for confirmation, and an
                                        // inactive one is unblocked directly through toggleActive.
                                        pending = PendingAction(user, PendingAction.Kind.Block)
                                    } else {
                                        vm.toggleActive(user)
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed whenever pending is non-null, on top of the scaffold content.
    pending?.let { action ->
        val isSelf = action.user.id == vm.myId
        // The Triple destructures into dialog title, body text and confirm-button label.
        val (title, body, confirm) = when (action.kind) {
            PendingAction.Kind.RemoveAdmin -> Triple(
                "Снять админа?",
                if (isSelf) {
                    "Вы снимаете права администратора с себя: админ-панель и чат админов закроются, вернуть права сможет только другой админ."
                } else {
                    "${action.user.fullName} больше не сможет публиковать и открывать админ-панель."
                },
                "Снять админа",
            )
            PendingAction.Kind.Block -> Triple(
                "Заблокировать?",
                "${action.user.fullName} не сможет войти в приложение, пока его не разблокируют.",
                "Заблокировать",
            )
        }
        // Outside taps, back presses and the cancel button only clear pending. Only the confirm
        // button calls into the view model.
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text(title) },
            text = { Text(body) },
            confirmButton = {
                TextButton(
                    onClick = {
                        pending = null
                        when (action.kind) {
                            // Both branches use the same toggle calls as the unconfirmed
                            // direction, passing the user snapshot captured when the dialog was
                            // opened.
                            PendingAction.Kind.RemoveAdmin -> vm.toggleAdmin(action.user)
                            PendingAction.Kind.Block -> vm.toggleActive(action.user)
                        }
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text(confirm) }
            },
            dismissButton = {
                TextButton(onClick = { pending = null }) {
                    Text("Отмена")
                }
            },
        )
    }
}

/**
 * Shared by the stats and users Loading states. Full width with padding centres the spinner inside
 * a list row.
 */
@Composable
private fun CenteredProgress() {
    Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * A null url means no heritage photo is set yet, and the section shows a placeholder instead of
 * the image. While busy is true, the button is disabled and its icon becomes a spinner, so onPick
 * cannot fire again from here during an upload. The button label switches between upload and
 * replace based only on whether a url exists.
 */
@Composable
private fun HeritageSection(url: String?, busy: Boolean, onPick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    val cardColor = settingsCardColor()
    val mutedText = mutedTextOn(cardColor)
    SettingsCard {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(XionIcons.landscapeOutlined, null, tint = scheme.primary)
                Spacer(Modifier.width(8.dp))
                Text(
                    "Родовое наследие",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "Общее фото (село) — скромный фон в чатах, входе и древе.",
                color = mutedText,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            // Image and placeholder share this modifier, so both fill the same 130dp rounded frame
            // and the card height does not jump when a photo appears.
            val frame = Modifier.fillMaxWidth().height(130.dp).clip(RoundedCornerShape(12.dp))
            if (url != null) {
                // If the URL fails to load, the error slot paints a faint primary tint inside the
                // frame. No separate loading slot is given.
                SubcomposeAsyncImage(
                    model = url,
                    contentDescription = "Фото наследия",
                    modifier = frame,
                    contentScale = ContentScale.Crop,
                    error = {
                        Box(Modifier.fillMaxSize().background(scheme.primary.copy(alpha = 0.1f)))
                    },
                )
            } else {
                Box(
                    modifier = frame.background(scheme.primary.copy(alpha = 0.08f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Фото не задано", color = mutedText)
                }
            }
            Spacer(Modifier.height(12.dp))
            // The 48dp minimum height keeps the touch target usable even when the content is
            // small.
            Button(onClick = onPick, enabled = !busy, modifier = Modifier.heightIn(min = 48.dp)) {
                if (busy) {
                    // Sized to 18dp with a 2dp stroke, the spinner fits where the icon sits, and
                    // the onPrimary colour keeps it visible on the button fill.
                    CircularProgressIndicator(
                        Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = scheme.onPrimary,
                    )
                } else {
                    Icon(XionIcons.upload, null)
                }
                Spacer(Modifier.width(8.dp))
                Text(if (url == null) "Загрузить фото" else "Заменить фото")
            }
        }
    }
}

/**
 * The six tiles wrap across rows. Example: with 328dp of width, two 150dp-minimum tiles plus the
 * 12dp gap take 312dp, so they lay out as three rows of two.
 */
@Composable
private fun StatsGrid(stats: AdminStats) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        StatTile("Пользователи", stats.users)
        StatTile("Фамилии", stats.families)
        StatTile("Посты", stats.posts)
        StatTile("Мероприятия", stats.events)
        StatTile("Чаты", stats.chats)
        StatTile("Сообщения", stats.messages)
    }
}

/**
 * The 10% primary tint is composited over the card colour to get the opaque colour actually shown.
 * The accent and muted text helpers then receive that colour, not a translucent one.
 */
@Composable
private fun StatTile(label: String, value: Int) {
    val tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)
    val bg = tint.compositeOver(settingsCardColor())
    // mergeDescendants makes accessibility services read the number and its label as one element.
    Column(
        modifier = Modifier
            .widthIn(min = 150.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .padding(16.dp)
            .semantics(mergeDescendants = true) {},
    ) {
        Text(
            value.toString(),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = accentTextOn(bg),
        )
        Text(label, color = mutedTextOn(bg))
    }
}

/**
 * Each row owns its menu state through rememberSaveable, and the list's id keys keep that state
 * with the right user. Both menu entries close the menu before calling back. The screen's callback
 * then decides whether to act at once or to ask for confirmation first.
 */
@Composable
private fun UserRow(
    user: AdminUser,
    onToggleAdmin: () -> Unit,
    onToggleActive: () -> Unit,
) {
    val cardColor = settingsCardColor()
    var menuOpen by rememberSaveable { mutableStateOf(false) }
    SettingsCard {
        // The list item container is transparent, so the SettingsCard background shows through,
        // and the muted subtitle colour is computed against that card colour.
        ListItem(
            headlineContent = { Text(user.fullName) },
            supportingContent = { Text(user.subtitle, color = mutedTextOn(cardColor)) },
            leadingContent = {
                UserAvatar(
                    url = user.avatarUrl,
                    firstName = user.firstName,
                    lastName = user.lastName,
                    size = 40.dp,
                    userId = user.id,
                )
            },
            trailingContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (user.isAdmin) {
                        // Decorative badge, hidden from accessibility services.
                        Text(
                            "админ",
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f))
                                .padding(horizontal = 8.dp, vertical = 3.dp)
                                .clearAndSetSemantics {},
                            style = MaterialTheme.typography.labelMedium,
                            color = accentTextOn(cardColor),
                        )
                    }
                    // The Box gives the dropdown an anchor, so the menu opens next to the overflow
                    // button.
                    Box {
                        // Including the user's name gives every row's button a distinct
                        // accessibility label.
                        TooltipIconButton(
                            icon = XionIcons.moreVert,
                            label = "Действия: ${user.fullName}",
                            onClick = { menuOpen = true },
                        )
                        DropdownMenu(
                            expanded = menuOpen,
                            onDismissRequest = { menuOpen = false },
                        ) {
                            // The entry text follows the user's current isAdmin flag, so it always
                            // names the action that onToggleAdmin will start.
                            DropdownMenuItem(
                                text = { Text(if (user.isAdmin) "Снять админа" else "Сделать админом") },
                                onClick = {
                                    menuOpen = false
                                    onToggleAdmin()
                                },
                            )
                            // Like the admin entry, the label follows isActive. Blocking still
                            // passes through the screen's confirmation step.
                            DropdownMenuItem(
                                text = { Text(if (user.isActive) "Заблокировать" else "Разблокировать") },
                                onClick = {
                                    menuOpen = false
                                    onToggleActive()
                                },
                            )
                        }
                    }
                }
            },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
}
