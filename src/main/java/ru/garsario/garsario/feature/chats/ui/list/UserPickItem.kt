/*
 * Shows one user pick as a list item with a headline, an optional supporting line and a trailing
 * label, and forwards clicks to the list actions.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import ru.garsario.garsario.feature.chats.ui.newchat.UserPick
import ru.garsario.garsario.ui.motion.ListItem

@Composable
internal fun LazyItemScope.UserPickItem(pick: UserPick, actions: ChatsListActions) {
	// Headline and supporting text are cut to one line with an ellipsis. The supporting Text is
	// left out when pickSupporting returns an empty string. The click handler is remembered with
	// actions and pick as keys.
	ListItem(
		headlineContent = { Text(pickHeadline(pick), maxLines = 1, overflow = TextOverflow.Ellipsis) },
		modifier = Modifier.clickable(onClick = remember(actions, pick) { pickClickAction(actions, pick) }),
		supportingContent = {
			val supporting = pickSupporting(pick)
			if (supporting.isNotEmpty()) Text(supporting, maxLines = 1, overflow = TextOverflow.Ellipsis)
		},
		trailingContent = { Text(pickTrailing(pick), style = MaterialTheme.typography.labelSmall) },
	)
}
