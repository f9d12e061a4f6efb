/*
 * Supplies one row of a lazy chat list: called with a row position, it looks up that chat in items
 * and shows its avatar, headline and a checkbox. Whether the row is ticked comes from
 * selectedState, a shared list of chat ids. Clicks go to the handler that forwardSheetClick builds
 * from the chat, submittedState and selectedState.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.ListItem

/** Элемент списка чатов для пересылки: аватар, название и отметка выбора. */
class ForwardSheetItem(
    private val items: List<ChatSummary>,
    private val selectedState: MutableState<List<String>>,
    private val submittedState: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        pos: Int,
    ) {
        // pos must be a valid index into items, or this throws IndexOutOfBoundsException.
        val c = items[pos]
        val colors = ListItemDefaults.colors(containerColor = Color.Transparent)
        val modifier = Modifier.heightIn(min = 64.dp)
        // Selection is matched by id, so with selected ids ["a", "b"] the chat with id "b" shows
        // as ticked.
        val selected = selectedState.value.contains(c.id)
        // The handler is rebuilt only when the state object or the chat changes, not each time the
        // selected list changes.
        val onClick = remember(selectedState, c) {
            forwardSheetClick(c, submittedState, selectedState)
        }
        // Role.Checkbox makes accessibility services treat the whole row as the checkbox.
        val selectable = modifier.selectable(
            selected = selected,
            role = Role.Checkbox,
            onClick = onClick,
        )
        // The checkbox has no handler of its own, so only the row reacts to taps. The frame is
        // hidden for blocked peers, and the group icon is shown for every type other than
        // "direct".
        ListItem(
            modifier = selectable,
            colors = colors,
            trailingContent = {
                Checkbox(
                    checked = selectedState.value.contains(c.id),
                    onCheckedChange = null,
                )
            },
            headlineContent = { forwardSheetHeadline(c) },
            leadingContent = {
                val hasAvatarFrame = !c.peerBlocked
                UserAvatar(
                    avatarUrl = c.avatarUrl,
                    displayName = c.title,
                    diameterDp = 44.dp,
                    icon = if (c.type != "direct") XionIcons.group else null,
                    userIdForAvatar = if (c.isDirect) c.peerId else null,
                    hasAvatarFrame = hasAvatarFrame,
                )
            },
        )
    }
}
