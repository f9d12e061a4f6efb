/*
 * Draws one row of a LazyColumn list of matched contacts: the class holds the list, callbacks,
 * busy flag and colour scheme, and invoke renders the row at a given index. Each row is an inset
 * divider followed by a transparent list item. Tapping the row calls onOpen, while the write and
 * call actions and the busy state go to the trailing content.
 */
package ru.garsario.garsario.feature.contacts.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.feature.contacts.data.MatchedContact
import ru.garsario.garsario.ui.motion.ListItem

internal class MatchesListItemContent(
    private val items: List<Any>,
    private val onOpen: (MatchedContact) -> Unit,
    private val onWrite: (MatchedContact) -> Unit,
    private val busy: Boolean,
    private val scheme: ColorScheme,
    private val onCall: (MatchedContact) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every index passed in must hold a MatchedContact, because the items list is typed Any
        // and the cast throws otherwise.
        val contact = items[index] as MatchedContact
        // Drawn above every row, the first one included, and indented 72.dp from the start edge.
        HorizontalDivider(
            modifier = Modifier.padding(start = 72.dp),
        )
        // A transparent container lets the list's own background show through the row.
        val colors = ListItemDefaults.colors(
            containerColor = Color.Transparent,
        )

        // Тап по строке открывает карточку контакта; trailing-действия (write + call)
        // вызываются отдельно.
        val onRowClick = remember(onOpen, contact) { OpenContactAction(onOpen, contact) }
        // The click action is remembered with onOpen and contact as keys, so a new
        // OpenContactAction is created only when either of them changes.
        ListItem(
            headline = ContactHeadline(contact),
            modifier = Modifier.clickable(
                onClickLabel = "Открыть карточку",
                onClick = onRowClick,
            ),
            supporting = ContactSupporting(contact),
            overline = ContactOverline(contact),
            trailing = ContactTrailing(onWrite, contact, busy, scheme, onCall),
            colors = colors,
        )
    }
}
