/*
 * Renders one family event as a card: a date leaf, a title block with time, location and family
 * name, an admin-only action menu, the description and a row of RSVP chips. Data enters only
 * through the FamilyEvent and the two flags, and every user action leaves through a callback. The
 * card's own state is just two booleans that open the archive and delete confirmations. Each
 * confirmation clears its flag before calling the callback. A chip's selection is read from
 * event.myRsvp alone, so a tap changes nothing on screen until the caller passes an updated event.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.core.theme.readableOn
import ru.garsario.garsario.core.util.RuDateFormat
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.events.common.SectionConfirmDialog
import ru.garsario.garsario.feature.events.common.SectionMenu
import ru.garsario.garsario.feature.events.common.SectionMenuItem
import ru.garsario.garsario.feature.events.common.sectionCardColors
import ru.garsario.garsario.feature.events.common.sectionCardShape
import ru.garsario.garsario.feature.events.data.FamilyEvent
import ru.garsario.garsario.feature.events.data.Rsvp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Card
import ru.garsario.garsario.ui.motion.FilterChip

/**
 * Карточка события. Участник отвечает на приглашение чипами; админу
 * доступно меню действий: подробности, архив и безвозвратное удаление.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EventCard(
    event: FamilyEvent,
    isAdmin: Boolean,
    rsvpBusy: Boolean,
    onRsvp: (Rsvp) -> Unit,
    onDetails: () -> Unit,
    onArchive: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Color scheme and typography are read once here and reused by the nested composables below.
    val scheme = MaterialTheme.colorScheme
    val type = MaterialTheme.typography
    // Открыты ли диалоги подтверждения архивации и удаления.
    var askArchive by remember { mutableStateOf(false) }
    // Both flags are remembered per card, so an open dialog belongs to this card only and is lost
    // if the card leaves composition.
    var askDelete by remember { mutableStateOf(false) }
    // Форма и цвета — общие для карточек секций.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = sectionCardShape,
        colors = sectionCardColors(),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The leaf keeps its own width, at least 56dp, on the left of the row.
                DateLeaf(event)

                Spacer(Modifier.width(14.dp))

                // The weight gives this column all the width left between the leaf and the menu,
                // so a long title wraps instead of pushing the menu out of the row.
                Column(Modifier.weight(1f)) {
                    Text(event.title, style = type.titleMedium, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(2.dp))
                    // A blank or whitespace-only location counts as absent, so the time line never
                    // ends in a dangling separator.
                    val where = event.location?.takeIf { it.isNotBlank() }
                    // If eventCardTime yields T and the location is "Парк", the line reads "T ·
                    // Парк"; with a null or blank location it is just T.
                    val time = RuFormats.eventCardTime(event.startsAt) +
                        (where?.let { " · $it" } ?: "")
                    Text(time, style = type.bodyLarge, color = scheme.onSurfaceVariant)
                    // The family name line is shown only when the event carries one.
                    event.familyName?.let {
                        Text(it, style = type.bodyMedium, color = scheme.primary)
                    }
                }

                // Меню действий видно только админу.
                if (isAdmin) {
                    // Details runs its callback at once. The two removal items only raise a flag,
                    // so nothing is archived or deleted without the confirmation below.
                    val items = listOf(
                        SectionMenuItem(
                            label = "Подробности",
                            icon = XionIcons.infoOutline,
                            onClick = onDetails,
                        ),
                        SectionMenuItem(
                            label = "Удалить и сохранить историю",
                            icon = XionIcons.archiveOutlined,
                            onClick = { askArchive = true },
                        ),
                        SectionMenuItem(
                            label = "Удалить безвозвратно",
                            icon = XionIcons.deleteForever,
                            onClick = { askDelete = true },
                            destructive = true,
                        ),
                    )
                    SectionMenu(items = items)
                }
            }

            // This check is isNotEmpty, not isNotBlank, so a whitespace-only description still
            // adds the spacer and an empty-looking text.
            event.description?.takeIf { it.isNotEmpty() }?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, style = type.bodyLarge)
            }

            // This spacer is always placed, so the chips keep the same gap whether or not a
            // description is shown.
            Spacer(Modifier.height(12.dp))

            // Ответы — взаимоисключающие чипы; выбранный отмечен иконкой.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.selectableGroup(),
            ) {
                // One chip per Rsvp entry, in the order the enum declares them.
                for (rsvp in Rsvp.entries) {
                    // If myRsvp is null or matches no key, no chip is selected and none shows the
                    // check icon.
                    val selected = event.myRsvp == rsvp.key
                    // While rsvpBusy is true every chip is disabled together, so a second answer
                    // can't be sent while one is pending.
                    FilterChip(
                        selected = selected,
                        onClick = { onRsvp(rsvp) },
                        enabled = !rsvpBusy,
                        label = { Text(rsvp.choiceLabel, style = type.bodyLarge) },
                        modifier = Modifier.heightIn(min = 40.dp),
                        leadingIcon = if (selected) {
                            { Icon(XionIcons.check, contentDescription = null) }
                        } else null,
                    )
                }
            }
        }
    }

    // The dialogs are composed after the Card, outside its layout. On confirm the flag is reset
    // before onArchive runs, so the dialog closes even if the callback removes this card.
    if (askArchive) SectionConfirmDialog(
        title = "Удалить и сохранить историю?",
        description = "Мероприятие уйдёт в архив. Оно исчезнет из календаря и ленты, но история сохранится — её можно посмотреть в «Архиве».",
        actionLabel = "В архив",
        onConfirm = { askArchive = false; onArchive() },
        onDismiss = { askArchive = false },
    )
    // The permanent-delete confirmation is the separate EventDeleteDialog, reset the same way as
    // the archive flag.
    if (askDelete) EventDeleteDialog(
        onConfirm = { askDelete = false; onDelete() },
        onDismiss = { askDelete = false },
    )
}

/**
 * Подтверждение безвозвратного удаления события.
 */
@Composable
fun EventDeleteDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Unlike the archive confirmation, this one passes isDestructive = true.
    SectionConfirmDialog(
        title = "Удалить безвозвратно?",
        description = "Мероприятие и все ответы будут удалены без возможности восстановления.",
        actionLabel = "Удалить",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        isDestructive = true,
    )
}

/**
 * Листок календаря: число и месяц начала события.
 */
@Composable
private fun DateLeaf(event: FamilyEvent) {
    // Only the color scheme is read here; typography is fetched inline in each Text.
    val scheme = MaterialTheme.colorScheme
    // Полупрозрачный контейнер смешан с цветом карточки, чтобы подобрать читаемый цвет текста.
    val containerColor = scheme.primaryContainer.copy(alpha = 0.35f)
        .compositeOver(LocalAppPalette.current.card)
    // The text color is picked against the blended, fully opaque color that is really drawn, not
    // the 35% translucent container.
    val contentColor = containerColor.readableOn(scheme.primary)
    // The clip comes before background so the fill follows the 12dp rounded corners.
    Column(
        Modifier
            .widthIn(min = 56.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(containerColor)
            .padding(horizontal = 10.dp, vertical = 8.dp)
            // Для TalkBack листок читается одной фразой с полной датой.
            .semantics(mergeDescendants = true) {
                // Merging descendants makes the leaf one accessibility node. Its description uses
                // the "d MMMM" pattern, the day number with the full month name, rather than the
                // two short visible texts.
                contentDescription = LEAF_SPEECH.format(event.startsAt)
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The day number uses the larger bold title style; it is the visual anchor of the leaf.
        Text(
            RuFormats.eventCardDay(event.startsAt),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            color = contentColor,
            // Сам текст скрыт от доступности — дату озвучивает листок.
            modifier = Modifier.clearAndSetSemantics { },
        )
        // The month shares the day's content color, so both stay readable on the same blended
        // container.
        Text(
            RuFormats.eventCardMonth(event.startsAt),
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            color = contentColor,
            // Та же причина — см. день выше.
            modifier = Modifier.clearAndSetSemantics { },
        )
    }
}

/** Формат даты для озвучивания листка. */
private val LEAF_SPEECH = RuDateFormat("d MMMM")
