/*
 * Renders one selectable person row in a lazy list. PeopleResultsItem looks up the user at the
 * given index and asks the state whether that user's id is selected. It then fills a ListItem from
 * the headline, supporting-line, avatar and selection-icon helpers. Tapping anywhere on the row
 * toggles it through PeopleResultsToggleAction, which passes the bound user to onToggle and
 * ignores the new checked value.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.commonGlassSurface

internal class PeopleResultsItem(
    private val items: List<UserPick>,
    private val state: NewChatUiState,
    private val scheme: ColorScheme,
    private val onToggle: (UserPick) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val user = items[index]
        // Selection is read from the state by id on each composition, not from the value the
        // toggle reports.
        val selected = state.isSelected(user.id)
        // The toggle action is remembered per onToggle and user, so recompositions reuse the same
        // callback until either changes. The transparent container colour lets the glass surface
        // drawn by the modifier show through.
        ListItem(
            headlineContent = { PeopleResultsHeadline(user) },
            supportingContent = { PeopleResultsSupporting(user, scheme) },
            leadingContent = { PeopleResultsLeading(user) },
            trailingContent = {
                PeopleResultsSelectionIcon(
                    selected = selected,
                    scheme = scheme,
                )()
            },
            modifier =
                Modifier
                    .padding(horizontal = 12.dp, vertical = 2.dp)
                    .commonGlassSurface(shape = RoundedCornerShape(18.dp), container = scheme.surface)
                    .toggleable(
                        value = selected,
                        onValueChange = remember(onToggle, user) { PeopleResultsToggleAction(onToggle, user) },
                        role = Role.Checkbox,
                    ),
            colors =
                ListItemDefaults.colors(
                    containerColor = Color.Transparent,
                ),
        )
    }
}

@Composable
internal fun PeopleResultsHeadline(user: UserPick) {
    // A blank or whitespace-only full name falls back to loginLabel.
    Text(user.fullName.ifBlank { user.loginLabel }, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** `@login`, or the contact's phone when there is no login. */
@Composable
internal fun PeopleResultsSupporting(user: UserPick, scheme: ColorScheme) {
    // Login takes priority, then contactPhone; when both are null, the function returns without
    // drawing any Text.
    val line = user.login?.let { user.loginLabel } ?: user.contactPhone ?: return
    Text(line, color = scheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
internal fun PeopleResultsLeading(user: UserPick) {
    // When firstName is null, fullName is passed as the avatar's first name.
    UserAvatar(user.avatarUrl, firstName = user.firstName ?: user.fullName, lastName = user.lastName, size = 40.dp, userId = user.id)
}

/** Toggle callback bound to one person; the new checked value is not needed. */
internal class PeopleResultsToggleAction(
    private val onToggle: (UserPick) -> Unit,
    private val user: UserPick,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = onToggle(user)
}
