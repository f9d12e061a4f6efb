/*
 * Builds the share target picker: it reads every piece of state from ShareViewModel flows, lets
 * the user toggle chats and contacts into one selection list, and hands caption edits, sending,
 * cancelling and error dismissal back to the view model. Selection entries are either chat ids or
 * "contact:" plus a contact id, and a direct chat and its peer's contact count as the same
 * recipient when drawing checkmarks. The send bar appears only while the selection is non-empty. A
 * progress dialog and an error dialog float over the list whenever the view model exposes a value
 * for them.
 */
package ru.garsario.garsario.feature.share

import android.Manifest
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.list.avatarNameParts
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.AlertDialog as GlassAlertDialog
import ru.garsario.garsario.ui.motion.TextField as GlassTextField
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.FilledTonalButton
import ru.garsario.garsario.ui.motion.Icon

/**
 * Picker for the chats and contacts to share content with, driven by [ShareViewModel]:
 * an optional search field, frequent and recent chats, matching contacts, and a send bar
 * (preview thumbnail · caption · send) shown once something is selected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareScreen(vm: ShareViewModel, onClose: () -> Unit) {
    val preview by vm.preview.collectAsStateWithLifecycle()
    val sections by vm.sections.collectAsStateWithLifecycle()
    val chats by vm.chats.collectAsStateWithLifecycle()
    val contacts by vm.contacts.collectAsStateWithLifecycle()
    val contactAccess by vm.contactAccess.collectAsStateWithLifecycle()
    val selected by vm.selected.collectAsStateWithLifecycle()
    val query by vm.query.collectAsStateWithLifecycle()
    val caption by vm.caption.collectAsStateWithLifecycle()
    val progress by vm.progress.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    // rememberSaveable keeps the search mode open across configuration changes, while the query
    // text itself lives in the view model.
    var searching by rememberSaveable { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme

    // Only contacts are filtered here, and the result is recomputed only when the contact list or
    // the query changes.
    val filteredContacts = remember(contacts, query) {
        contacts.filter { it.matchesSearch(query) }
    }
    // Direct chats keyed by the peer, so a contact can reuse its chat's data.
    val contactChats = remember(chats) { chats.filter(ChatSummary::isDirect).associateBy { it.peerId } }

    // The result callback ignores whether permission was granted and refreshes either way, so the
    // view model's own contactAccess state decides what is shown.
    val contactsPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { vm.refreshContacts() }
    // Refreshing on every resume also picks up a permission granted from system settings while the
    // screen was in the background.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        vm.refreshContacts()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (searching) {
                        // The requester is remembered inside the search branch, so a new one is
                        // created each time search opens.
                        val focus = remember { FocusRequester() }
                        GlassTextField(
                            value = query,
                            onValueChange = vm::setQuery,
                            modifier = Modifier.fillMaxWidth().focusRequester(focus),
                            placeholder = { Text("Кому отправить") },
                            singleLine = true,
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent,
                            ),
                        )
                        // The effect runs after this composition is applied, when the requester is
                        // already attached to the text field, and runs once per opening of search.
                        LaunchedEffect(Unit) { focus.requestFocus() }
                    } else {
                        Text("Отправить:", fontWeight = FontWeight.SemiBold)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = {
                        if (searching) {
                            // Leaving search also clears the query, so the contact filter goes
                            // back to the full list.
                            searching = false
                            vm.setQuery("")
                        } else {
                            onClose()
                        }
                    }) {
                        Icon(if (searching) XionIcons.arrowBack else XionIcons.close,
                            if (searching) "Закрыть поиск" else "Закрыть")
                    }
                },
                actions = {
                    if (!searching) {
                        IconButton(onClick = { searching = true }) {
                            Icon(XionIcons.search, "Искать")
                        }
                    }
                },
            )
        },
        bottomBar = {
            if (selected.isNotEmpty()) {
                // Each selected id is resolved to a label: first a chat title by chat id, then a
                // contact whose "contact:" key matches, using the login label when the display
                // name is blank, and finally the generic recipient text. For example, the entry
                // "contact:42" with a blank display name shows that contact's login label. A chat
                // with a null title also falls through to the later lookups.
                val names = selected.map { id ->
                    chats.firstOrNull { it.id == id }?.title
                        ?: contacts.firstOrNull { "contact:" + it.id == id }
                            ?.let { contact -> contact.displayName.ifBlank { contact.loginLabel } }
                        ?: "Получатель"
                }
                // Whether sending is allowed is decided by the view model from the current preview
                // and selection, not by this screen.
                SendBar(
                    preview = preview,
                    caption = caption,
                    onCaption = vm::setCaption,
                    names = names,
                    enabled = vm.canSend(preview, selected),
                    onSend = vm::send,
                )
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 8.dp),
        ) {
            // Problems reported for the shared content are listed above everything else, one text
            // line per problem.
            if (preview.problems.isNotEmpty()) {
                item("problems") {
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = scheme.errorContainer,
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            preview.problems.forEach { problem ->
                                Text(problem, color = scheme.onErrorContainer, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }
            }
            if (preview.copying) {
                item("copying") {
                    Row(
                        Modifier.fillMaxWidth().padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(12.dp))
                        Text("Готовим файлы…", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            // Keys get an "f_" or "r_" prefix so a chat listed in both frequent and recent still
            // has a unique key, which LazyColumn requires.
            if (sections.frequent.isNotEmpty()) {
                item("h_frequent") { SectionHeader("Часто") }
                items(sections.frequent, key = { "f_" + it.id }) { chat ->
                    ChatPickRow(chat, chat.isSelected(selected)) { vm.toggle(chat.id) }
                }
            }
            if (sections.recent.isNotEmpty()) {
                item("h_recent") { SectionHeader("Недавние") }
                items(sections.recent, key = { "r_" + it.id }) { chat ->
                    ChatPickRow(chat, chat.isSelected(selected)) { vm.toggle(chat.id) }
                }
            }
            // Tapping a contact always toggles its "contact:" key, but its checkmark also shows
            // when the matching direct chat is selected by chat id.
            if (filteredContacts.isNotEmpty()) {
                item("h_contacts") { SectionHeader("Контакты") }
                items(filteredContacts, key = { "contact:" + it.id }) { contact ->
                    val chat = contactChats[contact.id]
                    val key = "contact:" + contact.id
                    RecipientPickRow(
                        title = contact.displayName.ifBlank { contact.loginLabel },
                        subtitle = contact.loginLabel,
                        avatarUrl = chat?.avatarUrl,
                        userId = contact.id,
                        selected = key in selected || chat?.isSelected(selected) == true,
                        onClick = { vm.toggle(key) },
                    )
                }
            }
            // The permission button stays in the list for as long as the view model reports no
            // contact access.
            if (!contactAccess) {
                item("contacts_permission") {
                    TextButton(
                        onClick = { contactsPermission.launch(Manifest.permission.READ_CONTACTS) },
                        modifier = Modifier.padding(horizontal = 12.dp),
                    ) {
                        Text("Разрешить доступ к контактам")
                    }
                }
            }
            // The list counts as empty only when the view model's combined chat section and the
            // filtered contacts are both empty. A blank query shows the loading text, and any
            // other query shows the no-results text.
            if (sections.all.isEmpty() && filteredContacts.isEmpty()) {
                item("empty") {
                    Text(
                        if (query.isBlank()) "Чатов пока нет — загружаем список…" else "Ничего не нашлось",
                        Modifier.fillMaxWidth().padding(24.dp),
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }

    // While a send is in progress this dialog cannot be dismissed by back or an outside tap,
    // because onDismissRequest does nothing. Cancel is the only way out, and the dialog disappears
    // when progress becomes null.
    progress?.let { p ->
        GlassAlertDialog(
            onDismissRequest = { },
            confirmButton = { },
            dismissButton = { TextButton(onClick = vm::cancelSend) { Text("Отмена") } },
            title = { Text("Отправляем…") },
            text = {
                Column {
                    // The lambda form reads fraction at draw time, so progress updates redraw the
                    // bar without recomposing the dialog.
                    LinearProgressIndicator(progress = { p.fraction }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.heightIn(min = 8.dp))
                    Text(p.label, color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                }
            },
        )
    }

    // Both the OK button and any outside dismissal clear the error through the same view model
    // call.
    error?.let { message ->
        GlassAlertDialog(
            onDismissRequest = vm::dismissError,
            confirmButton = { TextButton(onClick = vm::dismissError) { Text("OK") } },
            title = { Text("Не удалось отправить") },
            text = { Text(message, style = MaterialTheme.typography.bodyLarge) },
        )
    }
}

/**
 * Secondary-colored title placed above each list section, with extra top padding to separate the
 * groups.
 */
@Composable
private fun SectionHeader(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * Adapts a chat to the shared row. A null or blank title falls back to the generic chat label.
 * Only direct chats pass a user id to the avatar, group chats get the group fallback icon, and
 * badges are turned off when the peer is blocked.
 */
@Composable
private fun ChatPickRow(chat: ChatSummary, selected: Boolean, onClick: () -> Unit) {
    RecipientPickRow(
        title = chat.title?.takeIf { it.isNotBlank() } ?: "Чат",
        subtitle = chat.lastText,
        avatarUrl = chat.avatarUrl,
        userId = if (chat.isDirect) chat.peerId else null,
        group = !chat.isDirect,
        badgesEligible = !chat.peerBlocked,
        selected = selected,
        onClick = onClick,
    )
}

/** A direct chat also counts as selected when its peer was picked as a contact. */
private fun ChatSummary.isSelected(selection: List<String>): Boolean =
    id in selection || (isDirect && peerId != null && "contact:$peerId" in selection)

/**
 * Draws one selectable recipient row: the avatar, a title and an optional subtitle, each cut to
 * one line, and a checkmark icon on the right.
 */
@Composable
private fun RecipientPickRow(
    title: String,
    subtitle: String?,
    avatarUrl: String?,
    userId: String?,
    group: Boolean = false,
    badgesEligible: Boolean = true,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // The two parts from avatarNameParts are passed to UserAvatar in trailing-then-leading order.
    val (leading, trailing) = avatarNameParts(title)
    // The Checkbox role and a description that names the selected state let accessibility services
    // read the whole row as one toggle. For this reason the trailing icon below has no description
    // of its own.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable(role = Role.Checkbox, onClick = onClick)
            .semantics { contentDescription = if (selected) "$title, выбран" else title }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(
            avatarUrl,
            trailing,
            leading,
            size = 48.dp,
            fallbackIcon = if (group) XionIcons.group else null,
            userId = userId,
            badgesEligible = badgesEligible,
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            // A null or blank subtitle, such as a chat with no last message, leaves the row with
            // just the title line.
            subtitle?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    color = scheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Icon(
            if (selected) XionIcons.checkCircle else XionIcons.radioButtonUnchecked,
            null,
            Modifier.size(26.dp),
            tint = if (selected) scheme.primary else scheme.outline,
        )
    }
}

/**
 * Bottom bar with a thumbnail, a caption field of up to four lines, the comma-joined recipient
 * names and the send button. It does no work of its own and reports edits and taps to its
 * callbacks.
 */
@Composable
private fun SendBar(
    preview: SharePreview,
    caption: String,
    onCaption: (String) -> Unit,
    names: List<String>,
    enabled: Boolean,
    onSend: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Surface(color = scheme.surfaceContainer, tonalElevation = 3.dp) {
        // These paddings keep the bar above the system navigation bar and lift it above the
        // on-screen keyboard while the caption is being typed.
        Column(Modifier.navigationBarsPadding().imePadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Thumbnail(preview)
                Spacer(Modifier.width(10.dp))
                GlassTextField(
                    value = caption,
                    onValueChange = onCaption,
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Подпись") },
                    maxLines = 4,
                    shape = RoundedCornerShape(24.dp),
                    colors = TextFieldDefaults.colors(
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
            }
            HorizontalDivider(color = scheme.outlineVariant)
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Long recipient lists are cut at two lines with an ellipsis, and the weight keeps
                // the send button visible.
                Text(
                    names.joinToString(", "),
                    Modifier.weight(1f),
                    color = scheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.width(8.dp))
                FilledTonalButton(onClick = onSend, enabled = enabled) { Text("Отправить") }
            }
        }
    }
}

/**
 * Shows the first shared item only, checked in order: a spinner while files are being copied, a
 * text icon when there are no items, a cropped image, a video frame with a play icon, and
 * otherwise a generic file icon.
 */
@Composable
private fun Thumbnail(preview: SharePreview) {
    val scheme = MaterialTheme.colorScheme
    val first = preview.items.firstOrNull()
    Box(
        Modifier.size(52.dp).clip(RoundedCornerShape(8.dp)).background(scheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        if (preview.copying) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        } else if (first == null) {
            Icon(XionIcons.chatBubbleOutline, "Текст", tint = scheme.onSurfaceVariant)
        } else if (first.kind == SharedKind.Image) {
            AsyncImage(
                model = first.file,
                contentDescription = "Фото",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (first.kind == SharedKind.Video) {
            // The frame is decoded on the IO dispatcher, and keying on the file restarts decoding
            // when the first item changes. The value stays null until decoding finishes or if it
            // fails.
            val frame by produceState<Bitmap?>(null, first.file) {
                value = withContext(Dispatchers.IO) { videoFrame(first.file.absolutePath) }
            }
            frame?.let {
                Image(it.asImageBitmap(), "Видео", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // The play icon is drawn on top inside the Box, whether or not a frame has loaded yet.
            Icon(XionIcons.playCircleFill, null, Modifier.size(22.dp), tint = Color.White)
        } else {
            Icon(XionIcons.insertDriveFileOutlined, "Файл", tint = scheme.onSurfaceVariant)
        }
        // The count badge appears only for multiple items. For example, sharing three photos shows
        // the first photo with "3" in the bottom-right corner.
        if (preview.items.size > 1) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(2.dp)
                    .background(scheme.primary, CircleShape)
                    .padding(horizontal = 6.dp, vertical = 1.dp),
            ) {
                Text(
                    preview.items.size.toString(),
                    color = scheme.onPrimary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** First frame of the video at [path], or null when it can't be read. */
private fun videoFrame(path: String): Bitmap? {
    // The retriever holds native resources, so it is released in finally on both the success path
    // and the failure path.
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(path)
        // The time is in microseconds, so 0L asks for the frame at the very start of the video.
        retriever.getFrameAtTime(0L)
    } catch (e: Exception) {
        // Any failure, such as an unreadable path, becomes null, and the thumbnail then shows only
        // the play icon.
        null
    } finally {
        // Wrapping release in runCatching means an exception from release cannot replace the frame
        // or the null already being returned.
        runCatching { retriever.release() }
    }
}
