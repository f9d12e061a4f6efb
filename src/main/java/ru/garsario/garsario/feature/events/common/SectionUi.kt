/*
 * Supplies the shared Compose pieces that the family sections build their screens from. Cards
 * share one shape and a container color read from LocalAppPalette, so any card that passes
 * sectionCardShape and sectionCardColors looks the same. Popup state stays local: the card menu
 * and the archive card each remember a boolean that opens their popup, and they reset it before
 * running the caller's callback. SectionMessages and ResumeRefresh tie a screen to its view model.
 * The first collects one-off messages into a snackbar, and the second runs a refresh on every
 * resume.
 */
package ru.garsario.garsario.feature.events.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.flow.Flow
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Card
import ru.garsario.garsario.ui.motion.DropdownMenu
import ru.garsario.garsario.ui.motion.ExtendedFloatingActionButton
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.motion.TopAppBar

// The shared kit of the family sections (events, voting): bar, states, menu, dialogs, cards.

/** Bottom padding of a list under [CreateFab], so its last card is not covered. */
val fabClearance: Dp = 96.dp

/**
 * This is one rounded shape for every section card; SectionArchiveCard pairs it with
 * sectionCardColors so it matches other cards that use the same pair.
 */
val sectionCardShape: Shape = RoundedCornerShape(20.dp)

/**
 * It is composable because it reads LocalAppPalette.current. Only the container color is
 * overridden, and the other card colors stay at the CardDefaults values.
 */
@Composable
fun sectionCardColors(): CardColors = CardDefaults.cardColors(containerColor = LocalAppPalette.current.card)

/** The full-width main action of a form. */
fun Modifier.mainButton(): Modifier = fillMaxWidth().heightIn(min = 56.dp)

/**
 * The title is limited to one ellipsized line, so a long section name cannot push the back button
 * or the actions out of place. By default, actions is an empty row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SectionTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = { SectionIconButton(XionIcons.arrowBack, "Назад", onBack) },
        actions = actions,
    )
}

/** Icon button; [mirrored] flips the icon sideways (one chevron serves both directions). */
@Composable
fun SectionIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    mirrored: Boolean = false,
) {
    IconButton(onClick = onClick, enabled = enabled) {
        // Scaling X by -1 mirrors the drawing around its center. When mirrored is false, a plain
        // Modifier leaves the icon unchanged.
        Icon(icon, contentDescription, if (mirrored) Modifier.scale(scaleX = -1f, scaleY = 1f) else Modifier)
    }
}

@Composable
fun SectionLoading(padding: PaddingValues) {
    // The Scaffold padding is applied before centering, so the spinner sits in the middle of the
    // area between the bars, not the middle of the whole window.
    Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
fun SectionError(message: String, onRetry: () -> Unit, padding: PaddingValues) {
    // The Scaffold padding comes first and the 24 dp margin second. onRetry goes straight to the
    // button, so the caller decides what to reload.
    Column(
        Modifier.fillMaxSize().padding(padding).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onRetry) { Text("Повторить") }
    }
}

/** Empty state; it scrolls, so a pull-to-refresh around it still works. */
@Composable
fun SectionEmpty(icon: ImageVector, title: String, hint: String? = null) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Inside verticalScroll the column gets an unbounded height, so Arrangement.Center has no
        // spare room to center in. This fixed 96 dp gap is what moves the content down from the
        // top.
        Spacer(Modifier.height(96.dp))
        Icon(icon, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // When hint is null, neither the spacer nor the second text is emitted, and the title ends
        // the column.
        hint?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center)
        }
    }
}

/** Shows the view model's one-off messages in the screen's snackbar. */
@Composable
fun SectionMessages(messages: Flow<String>, snackbarHostState: SnackbarHostState) {
    // The effect restarts if either the flow or the host state changes. Collection lasts as long
    // as this composable stays in composition, and each string goes to a SectionMessageCollector
    // built over the host state.
    LaunchedEffect(messages, snackbarHostState) { messages.collect(SectionMessageCollector(snackbarHostState)) }
}

@Composable
fun CreateFab(onClick: () -> Unit) {
    // The icon has no contentDescription because the "Создать" label already names the action for
    // accessibility services.
    ExtendedFloatingActionButton(
        text = { Text("Создать") },
        icon = { Icon(XionIcons.Add, contentDescription = null) },
        onClick = onClick,
    )
}

/** Calls [onResumed] each time the screen comes back to the foreground. */
@Composable
fun ResumeRefresh(onResumed: () -> Unit) {
    // rememberUpdatedState keeps the newest onResumed without restarting the effect. The effect is
    // keyed on Unit, so it is set up only once while in composition.
    val current by rememberUpdatedState(onResumed)
    // The block runs on every ON_RESUME. If the screen is already resumed when it enters
    // composition, the block also runs then, so opening the screen triggers a refresh too.
    LifecycleResumeEffect(Unit) {
        current()
        // The effect block has to end with a pause-or-dispose result, and
        // ResumeRefreshEffect(this) builds that result from the effect scope.
        ResumeRefreshEffect(this)
    }
}

/** The "⋮" menu of a card. */
@Composable
fun SectionMenu(items: List<SectionMenuItem>) {
    // Each menu instance holds its own open flag, so one card's menu opening does not affect any
    // other. The flag starts as false again after the menu leaves composition.
    var open by remember { mutableStateOf(false) }
    // The Box anchors the DropdownMenu to the icon button, so the popup opens next to it.
    Box {
        SectionIconButton(XionIcons.moreVert, "Ещё", { open = true })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            items.forEach { item ->
                val color = if (item.destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                DropdownMenuItem(
                    text = { Text(item.label, color = color) },
                    leadingIcon = { Icon(item.icon, null, tint = color) },
                    onClick = { open = false; item.onClick() },
                )
            }
        }
    }
}

@Composable
fun SectionConfirmDialog(
    title: String,
    description: String,
    actionLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    isDestructive: Boolean = false,
) {
    // onConfirm is passed through unchanged and the dialog does not close itself. The caller must
    // hide it inside onConfirm, as SectionArchiveCard does.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(description) },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                colors = if (isDestructive) ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                else ButtonDefaults.textButtonColors(),
            ) { Text(actionLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** An archived item: opens on tap, can be restored or deleted for good (after [note] is confirmed). */
@Composable
fun SectionArchiveCard(
    title: String,
    subtitle: String,
    note: String,
    onOpen: () -> Unit,
    onRestore: () -> Unit,
    onDelete: () -> Unit,
) {
    // This flag gates the confirm dialog. Restore fires at once, while delete goes only through
    // the dialog.
    var askDelete by remember { mutableStateOf(false) }
    // Tapping anywhere on the card calls onOpen, while the text buttons inside handle their own
    // taps.
    Card(onClick = onOpen, modifier = Modifier.fillMaxWidth(), shape = sectionCardShape, colors = sectionCardColors()) {
        Column(Modifier.padding(start = 16.dp, top = 16.dp, end = 8.dp, bottom = 8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onRestore) { Text("Восстановить") }
                TextButton(
                    onClick = { askDelete = true },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("Удалить") }
            }
        }
    }
    // The dialog is emitted after the card, not inside it. Confirming clears the flag and then
    // calls onDelete, and dismissing only clears the flag.
    if (askDelete) SectionConfirmDialog(
        title = "Удалить безвозвратно?",
        description = note,
        actionLabel = "Удалить",
        onConfirm = { askDelete = false; onDelete() },
        onDismiss = { askDelete = false },
        isDestructive = true,
    )
}

/** Tells the author that what he sent waits for a moderator. */
@Composable
fun ModerationNotice(bodyText: String, onOk: () -> Unit) {
    // An outside tap and the button both call onOk, so the caller sees a single outcome however
    // the notice is closed.
    AlertDialog(
        onDismissRequest = onOk,
        title = { Text("Отправлено модератору") },
        text = { Text(bodyText) },
        confirmButton = { TextButton(onClick = onOk) { Text("Понятно") } },
    )
}
