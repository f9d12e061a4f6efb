/*
 * Builds and runs a picker for choosing who joins a group call from a chat. callInviteRoster loads
 * the chat's members into a roster tied to the current owner. CallMemberPicker shows that roster
 * in a dialog where the user filters and ticks members. callSelectedMembers turns the confirmed
 * roster and selection into a startCall request. The owner from mentionOwner() is captured in the
 * roster and compared again after loading and before calling, so a roster built for one owner
 * never starts a call for another. ChatHeaderCallButton is the header icon, with an optional long
 * press labelled for choosing call members.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton

/**
 * Throws IllegalStateException if there is no owner, or if the owner changed while members were
 * loading; CallMemberPicker reports either as a load failure.
 */
internal suspend fun ChatScreenGateway.callInviteRoster(
    chatId: String,
    names: Map<String, String>,
): CallInviteRoster {
    val owner = checkNotNull(mentionOwner())
    val members = members(chatId, owner)
    // The owner must not have changed while the members were loading.
    check(mentionOwner() == owner)
    // Keeps only accessible members with a non-blank id other than the owner, keeps the first
    // entry per id, then overrides the name from names when that entry is non-blank. Example:
    // members [A, B without access, A again, owner] with names {A: "Ann"} gives [A named Ann];
    // with {A: " "}, A keeps its own name.
    return CallInviteRoster(
        owner = owner,
        members = members
            .asSequence()
            .filter { it.canAccess && it.id.isNotBlank() && it.id != owner.userId }
            .distinctBy { it.id }
            .map { member -> names[member.id]?.takeIf(String::isNotBlank)?.let { member.copy(name = it) } ?: member }
            .toList(),
    )
}

internal fun ChatScreenGateway.callSelectedMembers(
    info: ChatInfo,
    video: Boolean,
    roster: CallInviteRoster,
    selected: Set<String>,
): Boolean {
    // A changed owner means the roster belongs to someone else, so nothing is started.
    if (!info.canGroupCall || mentionOwner() != roster.owner) return false
    // Ids keep roster order, and selected ids not in the roster are dropped, so only filtered,
    // accessible members can be invited.
    val ids = roster.members.mapNotNull { member ->
        member.id.takeIf { it in selected }
    }
    // Returns false without calling startCall when no roster member is selected.
    if (ids.isEmpty()) return false
    startCall(info.chatId, info.title, video, false, ids)
    return true
}

@Composable
internal fun ChatHeaderCallButton(
    video: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
) {
    val icon = if (video) XionIcons.videocam else XionIcons.call
    val contentDescription = if (video) "Видеозвонок" else "Аудиозвонок"
    // Without a long-press handler it stays a plain IconButton; otherwise it switches to a Box
    // with combinedClickable, which keeps button semantics and adds a long-press label.
    if (onLongClick == null) {
        IconButton(onClick = onClick, modifier = modifier) {
            Icon(icon, contentDescription, tint = MaterialTheme.colorScheme.onSurface)
        }
    } else {
        Box(
            modifier = modifier.combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
                role = Role.Button,
                onLongClickLabel = "Выбрать участников звонка",
            ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription, tint = MaterialTheme.colorScheme.onSurface)
        }
    }
}

@Composable
internal fun CallMemberPicker(
    video: Boolean,
    loadRoster: suspend () -> CallInviteRoster,
    onDismiss: () -> Unit,
    onConfirm: (CallInviteRoster, Set<String>) -> Unit,
) {
    // Each increment restarts the LaunchedEffect below, which is how the retry button reloads.
    var reloadToken by remember { mutableStateOf(0) }
    var failed by remember { mutableStateOf(false) }
    var roster by remember { mutableStateOf<CallInviteRoster?>(null) }
    var selected by remember { mutableStateOf(emptySet<String>()) }
    var query by remember { mutableStateOf("") }
    // Runs once per reloadToken value, and is cancelled if the picker leaves composition mid-load.
    LaunchedEffect(reloadToken) {
        try {
            val loaded = loadRoster()
            // Every loaded member starts selected, and a successful retry resets the selection to
            // everyone again.
            selected = loaded.members.mapTo(linkedSetOf()) { it.id }
            roster = loaded
        } catch (e: CancellationException) {
            // Rethrows if this effect was cancelled; otherwise counts as a load failure.
            ensureActive()
            failed = true
        } catch (e: Exception) {
            failed = true
        }
    }
    // The confirm button is enabled only with a loaded roster and a non-empty selection, and
    // onClick checks both again before handing them to onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = roster != null && selected.isNotEmpty(),
                onClick = {
                    val current = roster ?: return@TextButton
                    if (selected.isEmpty()) return@TextButton
                    onConfirm(current, selected)
                },
            ) {
                Text(if (selected.isEmpty()) "Позвонить" else "Позвонить (${selected.size})")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text(if (video) "Участники видеозвонка" else "Участники аудиозвонка") },
        text = {
            val current = roster
            when {
                // Retry clears failed before bumping reloadToken, so the spinner shows while the
                // new load runs.
                failed -> Column {
                    Text("Не удалось загрузить участников")
                    TextButton(
                        onClick = { failed = false; reloadToken++ },
                    ) { Text("Повторить") }
                }

                // No roster and no failure means the load is still running.
                current == null -> Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }

                // Reached when every member was filtered out, for example a chat holding only the
                // owner.
                current.members.isEmpty() -> Text("Нет участников для приглашения")
                else -> {
                    // An empty or all-space query matches every member, because contains("") is
                    // true. A member with a null login matches on name only.
                    val needle = query.trim()
                    val visible = current.members.filter {
                        it.name.contains(needle, ignoreCase = true) ||
                            it.login?.contains(needle, ignoreCase = true) == true
                    }
                    Column {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Поиск") },
                            singleLine = true,
                        )
                        Row(verticalAlignment = Alignment.Top) {
                            // Selection holds only roster ids, so equal sizes mean everyone is
                            // already selected. Select all and clear act on the whole roster, not
                            // only on the rows the search shows.
                            TextButton(
                                enabled = selected.size != current.members.size,
                                onClick = { selected = current.members.mapTo(linkedSetOf()) { it.id } },
                            ) { Text("Выбрать всех") }
                            TextButton(
                                enabled = selected.isNotEmpty(),
                                onClick = { selected = emptySet() },
                            ) { Text("Очистить") }
                        }
                        // The message shows above the list, which stays in the layout with no
                        // rows.
                        if (visible.isEmpty()) {
                            Text("Никого не найдено", Modifier.padding(vertical = 12.dp))
                        }
                        // Caps the list height so it scrolls inside the dialog instead of growing
                        // with the roster.
                        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
                            // Ids are unique here because callInviteRoster removes duplicate ids,
                            // and LazyColumn keys must be unique.
                            items(visible, key = { it.id }) { member ->
                                val isSelected = member.id in selected
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .toggleable(
                                            value = isSelected,
                                            role = Role.Checkbox,
                                            onValueChange = { checked ->
                                                selected = if (checked) {
                                                    selected + member.id
                                                } else {
                                                    selected - member.id
                                                }
                                            },
                                        )
                                        .heightIn(min = 48.dp)
                                        .padding(horizontal = 4.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // A null onCheckedChange leaves taps to the row's toggleable,
                                    // so the whole row toggles as one checkbox.
                                    Checkbox(checked = isSelected, onCheckedChange = null)
                                    Text(member.name, Modifier.padding(start = 12.dp))
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}
