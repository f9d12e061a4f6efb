/*
 * Shows the user's blocked list and lets each person be unblocked from it. The view model comes
 * from Hilt; its state drives the screen and its message flow feeds a snackbar. The content shows
 * exactly one of four views: a spinner while loading, an error with a retry button when no list is
 * present, a hint when the list is empty, or one row per blocked user. Each row asks the view
 * model to unblock that person, and it shows a spinner instead of the button while that user's id
 * is in the state's busy collection.
 */
package ru.garsario.garsario.feature.chats.ui.blocked

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.feature.chats.ui.list.avatarNameParts
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.settings.GroupedSettingsScaffold
import ru.garsario.garsario.ui.settings.SettingsGroup
import ru.garsario.garsario.ui.settings.groupedBackground
import ru.garsario.garsario.ui.settings.secondaryTextOn

@Composable
fun BlockedUsersScreen(onBack: () -> Unit) {
    val vm: BlockedUsersViewModel = hiltViewModel()
    // Collection pauses while the lifecycle is below STARTED, so the screen reflects the latest
    // state only while it is visible.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on the view model, so the collector is not restarted on recomposition. Because
    // showSnackbar suspends until the current snackbar is dismissed, queued messages appear one at
    // a time in order.
    LaunchedEffect(vm) { vm.messages.collect { snackbar.showSnackbar(it) } }
    val secondary = secondaryTextOn(groupedBackground())

    GroupedSettingsScaffold(
        title = "Заблокированные",
        navigationIcon = {
            IconButton(onClick = onBack, modifier = Modifier.size(52.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
            }
        },
        snackbar = snackbar,
    ) {
        // Copying the list into a local value lets the null check below smart-cast it for the
        // later branches, which a read through the delegated state would not allow.
        val loaded = state.people
        // Branch order matters: loading wins even if a list exists, and only when loading is false
        // does a null list mean the error view.
        when {
            state.loading -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }

            loaded == null -> Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Uses the state's error text when one is set, otherwise a generic failure
                // message.
                Text(state.error ?: "Не удалось загрузить", color = secondary, textAlign = TextAlign.Center)
                Spacer(Modifier.size(16.dp))
                Button(onClick = vm::load, modifier = Modifier.heightIn(min = 52.dp)) { Text("Повторить") }
            }

            loaded.isEmpty() -> Text(
                "Вы никого не заблокировали. Заблокировать человека можно в списке чатов: " +
                    "потяните его чат влево → «Ещё» → «Заблокировать».",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 24.dp),
                color = secondary,
                textAlign = TextAlign.Center,
            )

            else -> SettingsGroup(
                footer = "Заблокированные не могут писать вам в личный чат и звонить. Об этом им не сообщается.",
            ) {
                // Adds one 76 dp item per blocked user, in the order the list holds them.
                loaded.forEach { u ->
                    item(76.dp) {
                        BlockedRow(
                            user = u,
                            busy = u.userId in state.busy,
                            onUnblock = { vm.unblock(u) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun BlockedRow(user: BlockedUser, busy: Boolean, onUnblock: () -> Unit) {
    // The two parts of the display name become the avatar's first and last name.
    val parts = avatarNameParts(user.name)
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(
            url = user.avatarUrl,
            firstName = parts.first,
            lastName = parts.second,
            size = 46.dp,
            userId = user.userId,
        )
        Spacer(Modifier.width(14.dp))
        // Weight 1f gives the name all width left after the avatar and action, so a long name
        // wraps to two lines and ellipsizes instead of pushing the button off screen.
        Text(
            text = user.name,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Medium,
            fontSize = 17.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // While busy, the spinner replaces the button, so that row cannot send a second unblock
        // request.
        if (busy) {
            CircularProgressIndicator(Modifier.padding(horizontal = 16.dp).size(22.dp), strokeWidth = 2.dp)
        } else {
            TextButton(onClick = onUnblock, modifier = Modifier.heightIn(min = 48.dp)) { Text("Разблокировать") }
        }
    }
}
