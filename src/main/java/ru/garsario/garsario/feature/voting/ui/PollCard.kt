/*
 * Draws one poll as a card where a user votes by tapping an option row or types a custom answer,
 * and an admin can archive or delete the poll. PollCard works out closed and showResults once from
 * poll and now, then passes per-option state to OptionRow. It also keeps three flags that show the
 * custom-answer, archive and delete dialogs. The archive, delete and custom-vote callbacks run
 * only from a dialog, right after the flag that shows it is cleared. OptionRow draws a result bar
 * whose width comes from voteFraction and whose tone comes from resultFill, then picks text
 * colours that stay readable on that tone.
 */
package ru.garsario.garsario.feature.voting.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import java.time.Instant

import ru.garsario.garsario.core.theme.contrastRatio
import ru.garsario.garsario.core.theme.localAppPalette
import ru.garsario.garsario.core.theme.readableOn
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.events.common.SectionConfirmDialog
import ru.garsario.garsario.feature.events.common.SectionMenu
import ru.garsario.garsario.feature.events.common.SectionMenuItem
import ru.garsario.garsario.feature.events.common.sectionCardColors
import ru.garsario.garsario.feature.events.common.sectionCardShape
import ru.garsario.garsario.feature.voting.data.Poll
import ru.garsario.garsario.feature.voting.data.PollOption
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Card
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/** Опрос. Админ может убрать его в архив или удалить насовсем — с подтверждением. */
@Composable
fun PollCard(
    poll: Poll,
    now: Instant,
    isAdmin: Boolean,
    busy: Boolean,
    onVote: (String) -> Unit,
    onVoteCustom: (String) -> Unit,
    onDetails: () -> Unit,
    onArchive: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    val typo = MaterialTheme.typography
    // Both states are read from the same now, so the card keeps showing its old state until the
    // caller recomposes it with a newer instant.
    val closed = poll.isClosed(now)
    val showResults = poll.showsResults(now)
    // The confirm flags use remember, so they reset on a configuration change; customOpen uses
    // rememberSaveable, so an open custom dialog comes back after rotation.
    var confirmArchive by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var customOpen by rememberSaveable { mutableStateOf(false) }

    Card(
        shape = sectionCardShape,
        colors = sectionCardColors(),
        modifier = modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    text = poll.question,
                    style = typo.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f).padding(top = if (isAdmin) 12.dp else 0.dp),
                )
                if (isAdmin) {
                    // Archive and delete only raise a flag here; nothing irreversible happens
                    // until the matching dialog is confirmed. Details calls onDetails directly.
                    SectionMenu(
                        items = listOf(
                            SectionMenuItem("Подробности", XionIcons.infoOutline, onClick = onDetails),
                            SectionMenuItem("Удалить и сохранить историю", XionIcons.archiveOutlined, onClick = { confirmArchive = true }),
                            SectionMenuItem("Удалить безвозвратно", XionIcons.deleteForever, destructive = true, onClick = { confirmDelete = true }),
                        ),
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = RuPlural.votes.count(poll.total), style = typo.bodyMedium, color = cs.onSurfaceVariant)
                Spacer(Modifier.weight(1f))
                // A null label means the poll is open with no deadline, so the right side stays
                // empty. A closed poll shows its label in the error colour.
                deadlineLabel(poll, now)?.let { label ->
                    Text(
                        text = label,
                        style = typo.bodyMedium,
                        color = if (closed) cs.error else cs.primary,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // selectableGroup lets accessibility services treat the rows as one radio group.
            Column(Modifier.selectableGroup()) {
                poll.options.forEach { option ->
                    OptionRow(
                        option = option,
                        total = poll.total,
                        selected = poll.myOptionId == option.id,
                        showResults = showResults,
                        enabled = !closed && !busy,
                        onClick = { onVote(option.id) },
                    )
                }
            }
            // The progress bar appears only while busy.
            if (busy) {
                LinearProgressIndicator(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                )
            }
            // «Свой вариант» — только если организатор разрешил и опрос ещё идёт.
            if (poll.allowCustom && !closed) {
                TextButton(
                    onClick = { customOpen = true },
                    enabled = !busy,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Icon(XionIcons.add, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Свой вариант", style = typo.bodyLarge)
                }
            }
            // This note appears only when results are visible, and its wording depends on
            // votesPublic.
            if (showResults && poll.hasVisibleVoters) {
                Text(
                    text = if (poll.votesPublic) "Голоса видны всем" else "Имена видны только администраторам",
                    style = typo.bodySmall,
                    color = cs.onSurfaceVariant,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }

    // The dialogs are composed after the Card, not inside it, and they appear only while their
    // flag is set.
    if (customOpen) {
        CustomVoteDialog(
            onVote = {
                customOpen = false
                onVoteCustom(it)
            },
            onDismiss = { customOpen = false },
        )
    }

    if (confirmArchive) {
        SectionConfirmDialog(
            title = "Удалить и сохранить историю?",
            description = "Голосование уйдёт в архив. Оно исчезнет из ленты, но история голосов сохранится — её можно посмотреть в «Архиве».",
            actionLabel = "В архив",
            onConfirm = { confirmArchive = false; onArchive() },
            onDismiss = { confirmArchive = false },
        )
    }
    if (confirmDelete) {
        SectionConfirmDialog(
            title = "Удалить безвозвратно?",
            description = POLL_DELETE_TEXT,
            actionLabel = "Удалить",
            isDestructive = true,
            onConfirm = { confirmDelete = false; onDelete() },
            onDismiss = { confirmDelete = false },
        )
    }
}

/** Подпись срока: «Закрыто», дата закрытия или null, если срока нет. */
fun deadlineLabel(poll: Poll, now: Instant): String? {
    // A closed poll gets the closed label even if it also has a closesAt, so a past deadline never
    // shows as a date.
    if (poll.isClosed(now)) return "Закрыто"
    return poll.closesAt?.let { RuFormats.pollListDeadline(it) }
}

/** Доля голосов варианта в диапазоне 0..1; при нуле голосов — 0. */
fun voteFraction(count: Int, total: Int): Float =
    if (total > 0) (count.toFloat() / total).coerceIn(0f, 1f) else 0f

@Composable
private fun OptionRow(
    option: PollOption,
    total: Int,
    selected: Boolean,
    showResults: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val typo = MaterialTheme.typography
    val shape = RoundedCornerShape(12.dp)
    val percent = RuFormats.votePercent(option.count, total)
    // An empty voter list becomes null, so no blank names line is drawn under the row.
    val voters = option.voters?.takeIf { it.isNotEmpty() }
    // Один фон — подложка шкалы и фон выбора; тон подбирается под контраст
    // подписи (см. resultFill).
    val card = localAppPalette.current.card
    // The bar colour depends on whether this row holds the user's vote, so the chosen option gets
    // the stronger tone.
    val highlight = resultFill(selected, cs.primaryContainer, cs.onSurface, card)
    // Подписи на тоне выбора — с гарантированным контрастом.
    val onFill = readableOn(highlight, cs.onSurface)
    // Every label colour is checked against the bar tone through readableOn. The marker icon asks
    // only for ratio 3.0 via minRatio, while the texts use the default.
    val onFillFaint = readableOn(highlight, cs.onSurfaceVariant)
    val onFillAccent = readableOn(highlight, cs.primary)
    val markerTint = readableOn(highlight, if (selected) cs.primary else cs.outline, minRatio = 3.0)
    // The screen-reader text starts with the option text, adds the percent and vote count only
    // when results are shown, and adds the your-vote mark only when selected.
    val description = buildString {
        append(option.text)
        if (showResults) append(". $percent, ${RuPlural.votes.count(option.count)}")
        if (selected) append(". Ваш голос")
    }
    Column(Modifier.padding(bottom = 8.dp)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .clip(shape)
                .border(if (selected) 1.6.dp else 1.dp, if (selected) cs.primary else cs.outlineVariant, shape)
                .selectable(
                    selected = selected,
                    enabled = enabled,
                    role = Role.RadioButton,
                    onClick = onClick,
                )
                .semantics(mergeDescendants = true) { contentDescription = description },
        ) {
            if (showResults) {
                // matchParentSize sizes the bar layer to the row without changing the row's
                // measured height. The inner box then fills that fraction of the width from the
                // start edge.
                Box(Modifier.matchParentSize()) {
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(voteFraction(option.count, total))
                            .background(highlight),
                    )
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 12.dp)
                    .clearAndSetSemantics {},
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (selected) XionIcons.checkCircle else XionIcons.radioButtonUnchecked,
                    null,
                    Modifier.size(22.dp),
                    markerTint,
                )
                Spacer(Modifier.width(10.dp))
                Text(option.text, style = typo.bodyLarge, modifier = Modifier.weight(1f), color = onFill)
                if (showResults) {
                    Spacer(Modifier.width(8.dp))
                    Text(percent, style = typo.labelLarge, fontWeight = FontWeight.SemiBold, color = onFillAccent)
                    Spacer(Modifier.width(6.dp))
                    Text(option.count.toString(), style = typo.bodyMedium, color = onFillFaint)
                }
            }
        }
        // The names line is indented 34dp, the row's 12dp padding plus the 22dp marker. It appears
        // only when results are shown and at least one voter exists.
        if (showResults && voters != null) {
            Text(
                text = voters.joinToString(", ") { it.userName },
                style = typo.bodyMedium,
                color = cs.onSurfaceVariant,
                modifier = Modifier.padding(start = 34.dp, top = 3.dp),
            )
        }
    }
}

/**
 * Тон заливки варианта так, чтобы на нём оставался контраст подписи не ниже 4.5.
 *
 * Берём основную непрозрачность; если контраст с цветом подписи не дотягивает —
 * гасим тон шагами по 5%, пока непрозрачность выше 10%, и дальше берём как есть.
 */
fun resultFill(
    selected: Boolean,
    container: Color,
    text: Color,
    card: Color,
): Color {
    // The selected row starts at alpha 0.75 and the others at 0.4. The alpha drops by 0.05 while
    // it is above 0.10 and the contrast is still below 4.5. If no step reaches 4.5, the last fill,
    // with alpha near 0.10, is returned anyway.
    var alpha = if (selected) 0.75f else 0.4f
    // Compositing over the card colour gives the opaque colour that is actually drawn, so
    // contrastRatio measures what the user sees.
    var fill = container.copy(alpha = alpha).compositeOver(card)
    while (alpha > 0.10f && contrastRatio(text, fill) < 4.5) {
        alpha -= 0.05f
        fill = container.copy(alpha = alpha).compositeOver(card)
    }
    return fill
}

/**
 * The limit is enforced in onValueChange with take, so pasted text longer than 200 characters is
 * cut rather than rejected.
 */
private const val CUSTOM_MAX_LENGTH = 200

/** Ввод своего варианта: подсказка в поле, счётчик длины, «Добавить» неактивна при пустом вводе. */
@Composable
private fun CustomVoteDialog(
    onVote: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The draft survives rotation while the dialog is shown. Closing removes the dialog from
    // composition, so the next opening starts empty.
    var text by rememberSaveable { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // The FocusRequester is remembered, so this key never changes and focus is requested once,
    // when the dialog first enters composition.
    LaunchedEffect(focus) { focus.requestFocus() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Свой вариант") },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(CUSTOM_MAX_LENGTH) },
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                placeholder = { Text("Свой вариант ответа") },
                supportingText = { Text("${text.length}/$CUSTOM_MAX_LENGTH") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )
        },
        confirmButton = {
            Button(
                onClick = { onVote(text.trim()) },
                enabled = text.isNotBlank(),
            ) { Text("Добавить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** Текст предупреждения перед безвозвратным удалением голосования. */
const val POLL_DELETE_TEXT =
    "Голосование и все голоса будут удалены без возможности восстановления."
