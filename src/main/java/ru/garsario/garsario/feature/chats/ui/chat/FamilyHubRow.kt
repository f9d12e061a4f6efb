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
import ru.garsario.garsario.app.nav.SubgroupsRoute
import ru.garsario.garsario.app.nav.TreeRoute
import ru.garsario.garsario.app.nav.VotingRoute
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.list.subgroupRoute
import ru.garsario.garsario.feature.chats.ui.list.subgroupTitle
import ru.garsario.garsario.feature.reads.data.SectionUnread

/** The family hub: its sections with what is unseen in each, its tree, its [subgroups] and «Ещё» (all subgroups). */
fun familyHub(unread: SectionUnread, subgroups: List<ChatSummary>): List<HubItem> = listOf(
    HubItem(HubKind.Events, "Мероприятия", unread.events),
    HubItem(HubKind.Announcements, "Объявления", unread.announcements),
    HubItem(HubKind.Voting, "Голосования", unread.voting),
    HubItem(HubKind.Tree, "Древо", 0),
) + subgroups.map { HubItem(HubKind.Subgroup, subgroupTitle(it), it.unread, it) } + HubItem(HubKind.More, "Ещё", 0)

/** The screen a hub item of the family chat [info] opens. */
fun hubRoute(item: HubItem, info: ChatInfo): Any? = when (item.kind) {
    HubKind.Events -> EventsCalendarRoute
    HubKind.Announcements -> AnnouncementsRoute
    HubKind.Voting -> VotingRoute
    HubKind.Tree -> info.familyId?.let { TreeRoute(it, info.title) }
    HubKind.Subgroup -> item.chat?.let { c -> c.familyId?.let { subgroupRoute(c, it) } }
    HubKind.More -> info.familyId?.let { SubgroupsRoute(it, info.title) }
}

/** The hub under a family chat's top bar: one chip a section, its unread count after the title. */
@Composable
fun FamilyHubRow(items: List<HubItem>, onOpen: (HubItem) -> Unit) {
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(items, key = { it.chat?.id ?: it.kind }) { item ->
            AssistChip(
                onClick = { onOpen(item) },
                label = { Text(if (item.unread > 0) "${item.title} · ${item.unread}" else item.title) },
            )
        }
    }
}
