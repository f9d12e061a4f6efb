package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.app.nav.AnnouncementsRoute
import ru.garsario.garsario.app.nav.EventsCalendarRoute
import ru.garsario.garsario.app.nav.VotingRoute
import ru.garsario.garsario.feature.reads.data.SectionUnread

/** The family hub's sections with what is unseen in each. */
fun familyHub(unread: SectionUnread): List<HubItem> = listOf(
    HubItem(HubKind.Events, "Мероприятия", unread.events),
    HubItem(HubKind.Announcements, "Объявления", unread.announcements),
    HubItem(HubKind.Voting, "Голосования", unread.voting),
)

/** The screen a hub item opens; null for the kinds this row does not show. */
fun hubRoute(kind: HubKind): Any? = when (kind) {
    HubKind.Events -> EventsCalendarRoute
    HubKind.Announcements -> AnnouncementsRoute
    HubKind.Voting -> VotingRoute
    else -> null
}

/** The hub under a family chat's top bar: one chip a section, its unread count after the title. */
@Composable
fun FamilyHubRow(items: List<HubItem>, onOpen: (HubItem) -> Unit) {
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(items, key = { it.kind }) { item ->
            AssistChip(
                onClick = { onOpen(item) },
                label = { Text(if (item.unread > 0) "${item.title} · ${item.unread}" else item.title) },
            )
        }
    }
}
