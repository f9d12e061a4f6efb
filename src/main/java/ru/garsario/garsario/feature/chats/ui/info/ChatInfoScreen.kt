/*
 * Shows the information screen of one chat. At the top is a header with avatar, title and status,
 * then a row of action pills, then toggles, navigation rows, members, common groups and end
 * actions, with up to four dialogs drawn above. A view model made per chat id supplies one state,
 * and the menu flags in that state decide which rows appear. Taps either call the view model or
 * navigate directly. One-off view model events go to ChatInfoEventCollector while the screen is
 * composed. The share dialog and the call picker keep their open flag here; the leave and
 * add-people dialogs are driven by view model state.
 */
package ru.garsario.garsario.feature.chats.ui.info

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.nav.ChatInfoRoute
import ru.garsario.garsario.app.nav.ChatMediaRoute
import ru.garsario.garsario.app.nav.MessageSearchRoute
import ru.garsario.garsario.app.nav.NewChatRoute
import ru.garsario.garsario.app.nav.SubgroupsRoute
import ru.garsario.garsario.feature.chats.data.ChatMember
import ru.garsario.garsario.feature.chats.ui.chat.AddPeopleState
import ru.garsario.garsario.feature.chats.ui.chat.CallMemberPicker
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/**
 * «Информация о чате»: аватар и название, звонок/видео/добавить/поиск, переключатели
 * (без звука, закрепить, избранное), медиа, участники, общие группы, экспорт, блокировка и выход
 * из группы.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatInfoScreen(route: ChatInfoRoute, nav: NavHostController) {
    // The key holds the chat id, so each chat gets its own view model instance, built from the
    // route through the assisted factory.
    val vm = hiltViewModel<ChatInfoViewModel, ChatInfoViewModel.Factory>(key = "chat-info:${route.chatId}") {
        it.create(route)
    }
    // Both flows stop collecting when the lifecycle drops below started.
    val state by vm.state.collectAsStateWithLifecycle()
    val addPeople by vm.addPeople.collectAsStateWithLifecycle()
    val snackbars = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The share-target dialog is open while this is true.
    var sharing by remember { mutableStateOf(false) }
    // null means closed; false picks members for a voice call, true for a video call.
    var pickingCall by remember { mutableStateOf<Boolean?>(null) } // a group call's picker open, video or not
    // A cancelled pick yields a null uri, and nothing is uploaded.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let(vm::uploadGroupAvatar)
    }
    // Restarts collection only if the view model instance changes. The collector gets the effect's
    // own scope and also the remembered composition scope.
    LaunchedEffect(vm) { vm.events.collect(ChatInfoEventCollector(vm, this, scope, snackbars, nav, context)) }

    val info = state.info
    val menu = state.menu
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Информация") },
                navigationIcon = { IconButton(onClick = { nav.popBackStack() }) { Icon(XionIcons.arrowBack, "Назад") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbars) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
            Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // A chat without peerId, a group, gets the group icon as fallback. The avatar
                // falls back to the chat id as its id when there is no peer.
                UserAvatar(
                    info.avatarUrl,
                    firstName = info.title,
                    lastName = null,
                    size = 96.dp,
                    fallbackIcon = if (info.peerId == null) XionIcons.group else null,
                    userId = info.peerId ?: info.chatId,
                    modifier = if (state.canChangeGroupAvatar) {
                        // Tapping the avatar only opens an images-only picker when the state
                        // allows changing the group avatar.
                        Modifier.clickable {
                            pickAvatar.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        }
                    } else {
                        Modifier
                    },
                )
                // The line under the title prefers live presence; otherwise ChatInfoRules builds a
                // subtitle from the chat kind and member count, and nothing shows when both are
                // null.
                Text(info.title, Modifier.padding(top = 12.dp), style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
                (state.presence ?: ChatInfoRules.subtitle(menu.kind, state.membersCount))?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The spinner stays while the new avatar uploads.
                if (state.avatarUploading) CircularProgressIndicator(Modifier.padding(top = 8.dp).size(20.dp))
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                // When group calls are possible, tapping opens the member picker instead of
                // calling at once.
                if (menu.call) Pill(XionIcons.call, "Звонок") { if (info.canGroupCall) pickingCall = false else vm.startCall(false) }
                if (menu.video) Pill(XionIcons.videocam, "Видео") { if (info.canGroupCall) pickingCall = true else vm.startCall(true) }
                if (menu.addMembers) Pill(XionIcons.personAddAlt1, "Добавить", vm::openAddPeople)
                // Search is always offered, whatever the menu flags.
                Pill(XionIcons.search, "Поиск") { nav.navigate(MessageSearchRoute(info.chatId, info.title)) }
            }
            // These toggles appear only when the chat is in the user's chat list.
            if (state.inChatList) {
                Toggle("Без звука", state.muted, vm::setMuted)
                Toggle("Закрепить", state.pinned, vm::setPinned)
                Toggle("Избранное", state.favorite, vm::setFavorite)
            }
            // A null media count leaves the row without a trailing number.
            InfoRow("Медиа, ссылки и файлы", state.mediaCount?.toString()) { nav.navigate(ChatMediaRoute(info.chatId, info.title)) }
            // Starred media get their own row only when there is at least one.
            if (state.starredCount > 0) {
                InfoRow("Избранные медиа", state.starredCount.toString()) { nav.navigate(ChatMediaRoute(info.chatId, info.title, starred = true)) }
            }
            // Subgroups need both the menu flag and a family id.
            if (menu.familyRows && info.familyId != null) {
                InfoRow("Подгруппы", null) { nav.navigate(SubgroupsRoute(info.familyId, info.title)) }
            }
            if (menu.contactData) {
                // Blank phone or login values are skipped; these rows are tappable but do nothing.
                state.card?.phone?.takeIf { it.isNotBlank() }?.let { InfoRow("Телефон", it) {} }
                state.card?.login?.takeIf { it.isNotBlank() }?.let { InfoRow("Имя пользователя", "@$it") {} }
            }
            // While loading, a spinner sits under the count. If the list is unavailable, a message
            // shows instead of rows. Tapping another member opens a direct chat with them.
            if (menu.members) {
                HorizontalDivider()
                Text("Участники: ${state.membersCount}", Modifier.padding(16.dp), style = MaterialTheme.typography.titleSmall)
                if (state.membersLoading) CircularProgressIndicator(Modifier.padding(horizontal = 16.dp).size(24.dp))
                if (state.membersUnavailable) Text("Список участников недоступен", Modifier.padding(horizontal = 16.dp))
                state.members?.members?.forEach { m -> MemberRow(m, isMe = m.id == state.me?.id) { vm.openDirect(m) } }
            }
            if (menu.commonGroups) {
                // The section, divider included, is hidden when the list is null or empty; a zero
                // member count shows no number.
                state.common?.takeIf { it.isNotEmpty() }?.let { groups ->
                    HorizontalDivider()
                    Text("Общие группы", Modifier.padding(16.dp), style = MaterialTheme.typography.titleSmall)
                    groups.forEach { g -> InfoRow(g.title, g.membersCount.takeIf { it > 0 }?.toString()) { vm.openGroup(g) } }
                }
            }
            HorizontalDivider()
            // Only chats with a peer can start a new group that includes that person.
            if (menu.createGroupWith && info.peerId != null) {
                InfoRow("Создать группу", null) { nav.navigate(NewChatRoute(isGroup = true, withUserId = info.peerId)) }
            }
            if (menu.shareContact) InfoRow("Поделиться контактом", null) { sharing = true }
            // Only the label changes during export; the row stays tappable.
            if (menu.export) InfoRow(if (state.exporting) "Экспорт…" else "Экспорт переписки", null, vm::export)
            if (menu.kind == InfoKind.Contact && state.inChatList) {
                // Tapping sends the opposite of the current blocked state.
                InfoRow(if (state.peerBlocked) "Разблокировать" else "Заблокировать", null) { vm.setBlocked(!state.peerBlocked) }
            }
            if (state.canLeaveGroup) InfoRow("Выйти из группы", null, vm::askLeaveGroup)
        }
    }

    // A leave error is shown inside the dialog. Confirm is disabled while the request runs, so it
    // cannot be sent twice.
    if (state.leaveConfirming) {
        AlertDialog(
            onDismissRequest = DismissLeaveGroupAction(vm),
            title = { Text("Выйти из группы?") },
            text = { state.leaveError?.let { Text(it) } },
            confirmButton = {
                TextButton(onClick = ConfirmLeaveGroupAction(vm), enabled = !state.leavingGroup) { Text("Выйти") }
            },
            dismissButton = { TextButton(onClick = DismissLeaveGroupAction(vm)) { Text("Отмена") } },
        )
    }
    // The dialog exists exactly while the add-people state is non-null.
    addPeople?.let { AddPeopleDialog(it, vm) }
    pickingCall?.let { video ->
        CallMemberPicker(video, vm::loadCallInviteRoster, onDismiss = { pickingCall = null }) { roster, selected ->
            pickingCall = null
            // The picker closes before the call starts, using the last flag value captured in
            // video.
            vm.startSelectedCall(video, roster, selected)
        }
    }
    if (sharing) {
        AlertDialog(
            onDismissRequest = { sharing = false },
            title = { Text("Кому отправить контакт") },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // shareTargets() is called on each composition of the list. A blank or missing
                    // title shows as «Чат», and a tap closes the dialog before sharing.
                    items(vm.shareTargets(), key = { it.id }) { target ->
                        Text(
                            target.title.orEmpty().ifBlank { "Чат" },
                            Modifier.fillMaxWidth().clickable { sharing = false; vm.shareContact(target) }.padding(12.dp),
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { sharing = false }) { Text("Закрыть") } },
        )
    }
}

/**
 * An action button made of an icon over a label; the icon has no content description because the
 * label already names it.
 */
@Composable
private fun Pill(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(
        Modifier.clickable(onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null)
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * The whole row flips the value as well as the switch, so both paths send the negated current
 * state.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    ListItem(
        headlineContent = { Text(label) },
        trailingContent = { Switch(checked = checked, onCheckedChange = onChange) },
        modifier = Modifier.clickable { onChange(!checked) },
    )
}

/**
 * The value shows on the right only when non-null; the row is always clickable, even with an empty
 * handler.
 */
@Composable
private fun InfoRow(label: String, value: String?, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(label) },
        trailingContent = value?.let { { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) } },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * Owner and admin get a role line, and any other role gets none. The user's own row says «(вы)»
 * and cannot be tapped. The avatar uses the name when there is no first name.
 */
@Composable
private fun MemberRow(m: ChatMember, isMe: Boolean, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(if (isMe) "${m.name} (вы)" else m.name) },
        supportingContent = when (m.role) {
            "owner" -> { { Text("Владелец") } }
            "admin" -> { { Text("Администратор") } }
            else -> null
        },
        leadingContent = { UserAvatar(m.avatarUrl, firstName = m.firstName ?: m.name, lastName = m.lastName, size = 40.dp, userId = m.id) },
        modifier = Modifier.clickable(enabled = !isMe, onClick = onClick),
    )
}

/** Поиск людей и добавление отмеченных в группу. */
@Composable
private fun AddPeopleDialog(s: AddPeopleState, vm: ChatInfoViewModel) {
    // The dialog's content comes entirely from AddPeopleState. Each edit, toggle and confirm goes
    // back to the view model, which produces the next state.
    AlertDialog(
        onDismissRequest = vm::closeAddPeople,
        title = { Text("Добавить участников") },
        text = {
            Column {
                // Each keystroke goes to the view model.
                OutlinedTextField(value = s.query, onValueChange = vm::onPeopleQuery, singleLine = true, placeholder = { Text("Имя или @логин") })
                if (s.searching) CircularProgressIndicator(Modifier.padding(8.dp).size(20.dp))
                s.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    items(s.results, key = { it.id }) { p ->
                        Row(
                            Modifier.fillMaxWidth().clickable { vm.togglePerson(p) }.padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The checkbox and its row both call the same toggle, so either tap
                            // flips the pick.
                            Checkbox(checked = p.id in s.picked, onCheckedChange = { vm.togglePerson(p) })
                            Text(p.name)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = vm::confirmAddPeople, enabled = s.picked.isNotEmpty() && !s.saving) {
                // The count is the number of picked ids, which may include people no longer in the
                // current results.
                Text("Добавить (${s.picked.size})")
            }
        },
        dismissButton = { TextButton(onClick = vm::closeAddPeople) { Text("Отмена") } },
    )
}
