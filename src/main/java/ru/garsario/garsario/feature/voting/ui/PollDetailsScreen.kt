/*
 * Shows one poll's details: the screen starts the view model for the given id, collects its state
 * with lifecycle awareness and picks an error, loading or content view. The content is a lazy list
 * whose first item holds the question, metadata chips and an optional empty-list message, followed
 * by one numbered row per vote. Chip and badge backgrounds blend a translucent primaryContainer
 * over the screen background, and readableOn picks the content colour for that opaque blend. Each
 * vote row gives screen readers one merged description while its visible children are hidden from
 * semantics.
 */
package ru.garsario.garsario.feature.voting.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.core.theme.readableOn
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.events.common.SectionError
import ru.garsario.garsario.feature.events.common.SectionLoading
import ru.garsario.garsario.feature.events.common.SectionTopBar
import ru.garsario.garsario.feature.voting.data.PollDetails
import ru.garsario.garsario.feature.voting.data.PollVoteDetail
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * Детали опроса: сам вопрос и полный список «кто за что проголосовал».
 */
@Composable
fun PollDetailsScreen(
    pollId: String,
    onBack: () -> Unit,
    vm: PollDetailsViewModel = hiltViewModel(),
) {
    // Keyed on pollId, so start runs again whenever a different id is passed in, not on every
    // recomposition.
    LaunchedEffect(pollId) { vm.start(pollId) }
    val s by vm.state.collectAsStateWithLifecycle()

    Scaffold(
        topBar = { SectionTopBar("Подробности", onBack) },
    ) { padding ->
        val details = s.details
        when {
            // The error view appears only while there are no details yet; if details are loaded
            // and an error also arrives, the loaded details stay on screen. The !! relies on the
            // null check in this same branch.
            details == null && s.error != null -> SectionError(s.error!!, vm::retry, padding)
            details == null -> SectionLoading(padding)
            else -> DetailsBody(details, padding)
        }
    }
}

@Composable
private fun DetailsBody(details: PollDetails, padding: PaddingValues) {
    val scheme = MaterialTheme.colorScheme
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp),
    ) {
        // The header is one list item, so the question, chips and empty-state text scroll together
        // with the votes below them.
        item {
            Text(
                details.question,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // Число голосов, дата создания и срок — чипами в одну строку.
            Spacer(Modifier.height(8.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The vote count comes from details.total, not from the size of details.votes.
                MetaChip(XionIcons.HowToVote, RuPlural.votes.count(details.total))
                // Each date chip appears only when its timestamp is non-null, so the row can hold
                // just the vote-count chip.
                details.createdAt?.let { MetaChip(XionIcons.Event, RuFormats.pollDetailsCreated(it)) }
                details.closesAt?.let {
                    MetaChip(XionIcons.Schedule, RuFormats.pollDetailsDeadline(it))
                }
            }
            HorizontalDivider(Modifier.padding(vertical = 14.dp))
            if (details.votes.isEmpty()) {
                Text(
                    "Пока никто не проголосовал",
                    Modifier.fillMaxWidth().padding(top = 24.dp),
                    color = scheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // Numbering is one-based: the vote at index 0 shows badge 1.
        itemsIndexed(details.votes) { index, vote ->
            VoteRow(index + 1, vote)
        }
    }
}

/**
 * Чип с иконкой и текстом. Цвет содержимого подбирается через [readableOn] под фон чипа.
 */
@Composable
private fun MetaChip(icon: ImageVector, text: String) {
    val scheme = MaterialTheme.colorScheme
    val background =
        scheme.primaryContainer.copy(alpha = 0.3f).compositeOver(scheme.background)
    // readableOn receives the opaque blended colour rather than the translucent container colour,
    // so it judges the colour the chip actually shows.
    val content = readableOn(background, scheme.primary)
    Row(
        Modifier.clip(RoundedCornerShape(20.dp))
            .background(background)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description and is decorative; the text beside it carries the
        // meaning.
        Icon(icon, null, Modifier.size(16.dp), content)
        Spacer(Modifier.width(6.dp))
        Text(text, color = content, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun VoteRow(number: Int, vote: PollVoteDetail) {
    val scheme = MaterialTheme.colorScheme
    // Номер голоса — в закрашенном кружке.
    val badge = scheme.primaryContainer.copy(alpha = 0.35f).compositeOver(scheme.background)
    val badgeText = readableOn(badge, scheme.primary)
    // The time is null when createdAt is null. That one value drives both the spoken description
    // and the visible time line, so the two always agree.
    val time = vote.createdAt?.let(RuFormats::pollVoteTime)
    // Вся строка озвучивается одним описанием, потомки от озвучки скрыты.
    val rowDescription = if (time != null) {
        "$number. ${vote.userName}: ${vote.optionText}. $time"
    } else {
        "$number. ${vote.userName}: ${vote.optionText}"
    }
    // With mergeDescendants the row is one focus stop. The children are cleared at the badge and
    // the text column, so only rowDescription is read. Example: a vote with number 3 and no time
    // reads as "3. userName: optionText".
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .semantics(mergeDescendants = true) { contentDescription = rowDescription },
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.size(32.dp).clip(CircleShape).background(badge),
            contentAlignment = Alignment.Center,
        ) {
            // Cleared so the badge number is not read a second time after the row description.
            Text(
                number.toString(),
                Modifier.clearAndSetSemantics {},
                color = badgeText,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        Spacer(Modifier.width(12.dp))
        // The weight gives this column the width left after the 32dp badge and the 12dp spacer.
        // Clearing its semantics hides the name, option and time from screen readers, since
        // rowDescription already covers them.
        Column(Modifier.weight(1f).clearAndSetSemantics {}) {
            Text(
                vote.userName,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(2.dp))
            // Выбранный вариант с цветной галкой.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tinted with scheme.primary directly, unlike the badge text, which goes through
                // readableOn.
                Icon(XionIcons.CheckCircle, null, Modifier.size(16.dp), scheme.primary)
                Spacer(Modifier.width(6.dp))
                // The weight limits the option text to the width beside the icon, so long text
                // wraps inside the column instead of overflowing it.
                Text(
                    vote.optionText,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Время голоса, если оно известно.
            if (time != null) {
                Spacer(Modifier.height(2.dp))
                // Secondary styling keeps the time less prominent than the name and the chosen
                // option.
                Text(
                    time,
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
