/*
 * Shows one event's details. The screen starts the view model for the given id and collects its
 * state. From that state it picks an error, loading or body view. The body shows a header block of
 * fixed and optional info rows, then the participants grouped by EventDetailsViewModel.groups.
 * Each group gets a heading and one row per person, whose status icon and tint come from rsvpIcon
 * and rsvpTint.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.core.theme.accessibleTone
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.events.common.SectionError
import ru.garsario.garsario.feature.events.common.SectionLoading
import ru.garsario.garsario.feature.events.common.SectionTopBar
import ru.garsario.garsario.feature.events.data.EventDetails
import ru.garsario.garsario.feature.events.data.Rsvp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/** Подробности события и ответы участников (RSVP), сгруппированные по статусу. */
@Composable
fun EventDetailsScreen(
    eventId: String,
    onBack: () -> Unit,
    vm: EventDetailsViewModel = hiltViewModel(),
) {
    // Keyed on eventId, so start runs on first composition and again only when the id changes, not
    // on every recomposition.
    LaunchedEffect(eventId) { vm.start(eventId) }
    val state by vm.state.collectAsStateWithLifecycle()

    Scaffold(topBar = { SectionTopBar("Подробности", onBack) }) { pad ->
        val details = state.details
        // Branch order matters: the error view appears only while details are still null, so an
        // error arriving after details loaded leaves the body on screen. The !! relies on the null
        // check in the same condition.
        when {
            details == null && state.error != null ->
                SectionError(state.error!!, vm::retry, pad)
            // No details and no error means the first load is still pending.
            details == null -> SectionLoading(pad)
            else -> DetailsBody(details, pad)
        }
    }
}

@Composable
private fun DetailsBody(d: EventDetails, pad: PaddingValues) {
    val colors = MaterialTheme.colorScheme
    val typo = MaterialTheme.typography
    // Recomputed on each recomposition of DetailsBody from the current participant list; each
    // entry destructures into an Rsvp and an indexable list of people.
    val groups = EventDetailsViewModel.groups(d.participants)
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(pad),
        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp),
    ) {
        // One unkeyed item holds the whole header block, so it scrolls and recomposes as a unit.
        item {
            Text(d.title, style = typo.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            InfoRow(XionIcons.event, RuFormats.eventDetailsStart(d.startsAt))
            // Optional fields add a row only when non-null; location and description are also
            // skipped when empty, as the takeIf calls show.
            d.endsAt?.let { InfoRow(XionIcons.schedule, RuFormats.eventDetailsEnd(it)) }
            d.location?.takeIf { it.isNotEmpty() }
                ?.let { InfoRow(XionIcons.placeOutlined, it) }
            d.familyName?.let { InfoRow(XionIcons.groupsOutlined, it) }
            InfoRow(XionIcons.personOutline, "Создал: ${d.creatorName}")
            d.createdAt?.let { InfoRow(XionIcons.addCircleOutline, RuFormats.eventDetailsCreated(it)) }
            d.description?.takeIf { it.isNotEmpty() }?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, style = typo.bodyLarge)
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 14.dp))

            // The count is the total number of participants across all groups, not the size of any
            // single group.
            Text(
                "Ответы участников (${d.participants.size})",
                modifier = Modifier.semantics { heading() },
                color = colors.primary,
                style = typo.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            // With no participants, groups is presumably empty, so this text is the only content
            // under the heading.
            if (d.participants.isEmpty()) {
                Text(
                    "Пока никто не ответил",
                    modifier = Modifier.padding(top = 8.dp),
                    color = colors.onSurfaceVariant,
                    style = typo.bodyLarge,
                )
            }
        }

        // Each group adds a heading item followed by one item per person. Keys are prefixed with
        // rsvp.key, so they stay unique across groups as long as each Rsvp has its own key.
        groups.forEach { (rsvp, people) ->
            item(key = "group-${rsvp.key}") {
                Spacer(Modifier.height(6.dp))
                Text(
                    "${rsvp.groupLabel} · ${people.size}",
                    modifier = Modifier.semantics { heading() },
                    color = colors.onSurfaceVariant,
                    style = typo.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
            }
            // The key uses the index inside the group rather than a person id, so a person who
            // shifts position gets a different key.
            items(people.size, key = { "${rsvp.key}-$it" }) { i ->
                val p = people[i]
                // Иконка статуса + имя участника.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no content description because the group heading above already
                    // states the status in text.
                    Icon(
                        rsvpIcon(rsvp),
                        contentDescription = null,
                        tint = rsvpTint(rsvp),
                        modifier = Modifier.size(20.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(p.name, modifier = Modifier.weight(1f), style = typo.bodyLarge)
                }
            }
        }
    }
}

/**
 * Top alignment keeps the icon beside the first line when long text wraps. weight(1f) gives the
 * text all width left after the icon and spacer.
 */
@Composable
private fun InfoRow(icon: ImageVector, text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * The when has no else branch, so adding an Rsvp value without a case here stops compilation.
 */
private fun rsvpIcon(r: Rsvp): ImageVector = when (r) {
    Rsvp.Going -> XionIcons.checkCircle
    Rsvp.Maybe -> XionIcons.helpOutline
    Rsvp.Declined -> XionIcons.cancelOutlined
}

/**
 * Marked composable because it reads the theme's background colour. Each fixed accent is passed
 * with that background and 3.0 to accessibleTone, and its result is the tint.
 */
@Composable
private fun rsvpTint(rsvp: Rsvp): Color {
    val accent = when (rsvp) {
        Rsvp.Going -> Color(0xFF4CAF50) // success
        Rsvp.Maybe -> Color(0xFFFF9800) // warning
        Rsvp.Declined -> Color(0xFFFF5252) // danger
    }
    val surface = MaterialTheme.colorScheme.background
    return accessibleTone(accent, surface, 3.0)
}
