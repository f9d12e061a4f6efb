/*
 * Renders the statuses author list as one lazy column: an own-status row with pick, camera and
 * edit actions, a section of authors not yet seen, a collapsible section of seen authors, and a
 * tail item for the loading, error and empty states. Statuses are grouped by author through
 * statusAuthors. The first group holding a status marked mine feeds the own row, and every group
 * holding one is kept out of both sections. Actions go back through callbacks, and a bounds
 * callback receives the tapped control's screen rectangle just before pick or menu, when that
 * rectangle is known. The tail item also requests the next page.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.motion.LocalMenuContentPadding100
import ru.garsario.garsario.ui.motion.rememberFloatingContextAnchor103

private val addStatusLambda: @Composable RowScope.() -> Unit = {
    Text("Добавить статус")
}

private val retryButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Повторить")
}

@Composable
fun StatusAuthorList(
    items: List<StatusItem>,
    seen: Set<String>,
    names: Map<String, String>,
    ttlHours: Int,
    ownAvatar: String?,
    ownFirst: String,
    ownLast: String,
    loading: Boolean,
    error: String?,
    onRefresh: () -> Unit,
    onPick: () -> Unit,
    onCamera: () -> Unit,
    onEdit: () -> Unit,
    onOpen: (StatusAuthorGroup) -> Unit,
    onMenu: (StatusItem) -> Unit,
    onNearEnd: () -> Unit,
    onMenuBounds: (IntRect) -> Unit = {},
    onPickBounds: (IntRect) -> Unit = {},
    ownUserId: String? = null,
) {
    // Grouping reruns only when items changes by equality. The own entry, the split and the seen
    // checks below run on every recomposition, so a changed seen set moves authors between
    // sections without regrouping.
    val groups = remember(items) { statusAuthors(items) }
    // Only the first group with a status of mine is used here, while the filter below drops every
    // such group from the other sections.
    val me = groups.firstOrNull { group -> group.items.any { it.mine } }
    val others = groups.filter { group -> group.items.none { it.mine } }
    // Each remaining group lands in exactly one of the two lists, decided by its own seen check
    // against the seen ids.
    val recent = others.filterNot { it.seen(seen) }
    val viewed = others.filter { it.seen(seen) }
    // The viewed section starts expanded, and rememberSaveable keeps the toggle across
    // configuration changes.
    var showViewed by rememberSaveable { mutableStateOf(true) }
    val colors = MaterialTheme.colorScheme
    // Side padding is fixed at 16dp. Top and bottom come from the surrounding menu padding, with
    // 32dp more at the bottom.
    val contentPadding = LocalMenuContentPadding100.current
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp,
            top = contentPadding.calculateTopPadding(),
            end = 16.dp,
            bottom = contentPadding.calculateBottomPadding() + 32.dp,
        ),
    ) {
        item(key = "own") {
            // Separate anchors for the avatar and the text button, so the bounds reported before
            // pick match the control that started it.
            val avatarAnchor = rememberFloatingContextAnchor103()
            val addAnchor = rememberFloatingContextAnchor103()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A tap opens the own group when there is one and otherwise starts the pick flow;
                // a long press always starts the pick flow.
                Box(
                    modifier = avatarAnchor.modifier.combinedClickable(
                        role = Role.Button,
                        onClick = {
                            if (me != null) onOpen(me) else {
                                avatarAnchor.bounds?.let(onPickBounds)
                                onPick()
                            }
                        },
                        onLongClick = {
                            avatarAnchor.bounds?.let(onPickBounds)
                            onPick()
                        },
                    ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Prefers the passed ownUserId and falls back to the author id of the own
                    // group's latest status; both missing gives null.
                    UserAvatar(
                        url = ownAvatar,
                        firstName = ownFirst,
                        lastName = ownLast,
                        size = 60.dp,
                        userId = ownUserId ?: me?.latest?.author?.id,
                    )
                    Text(
                        "+",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .background(colors.primary, CircleShape)
                            .padding(horizontal = 5.dp),
                        color = colors.onPrimary,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(
                        if (me == null) "Добавить статус" else "Мой статус",
                        color = colors.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    // Zero or negative ttlHours shows the no-expiry line; for example, 24 shows a
                    // 24-hour expiry line.
                    Text(
                        if (ttlHours > 0) "Исчезает через $ttlHours ч" else "Без срока исчезновения",
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                IconButton(onClick = onCamera) {
                    Icon(XionIcons.cameraAlt, "Снять статус", tint = colors.onSurface)
                }
                IconButton(onClick = onEdit) {
                    Icon(XionIcons.editSquare, "Выбрать фото и добавить подпись", tint = colors.onSurface)
                }
            }
            // A second entry into the same pick flow, reporting its own anchor's bounds.
            TextButton(onClick = {
                addAnchor.bounds?.let(onPickBounds)
                onPick()
            }, modifier = addAnchor.modifier, content = addStatusLambda)
        }
        item(key = "recent-title") {
            Text(
                "Последние",
                modifier = Modifier.padding(vertical = 16.dp),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Rows are keyed by group key, and a lazy column rejects duplicate keys, so keys must be
        // distinct across recent and viewed. A name from names replaces the author's display name
        // when it is not blank.
        items(recent, key = { it.key }, contentType = { "author" }) { group ->
            AuthorRow(group, seen, names[group.latest.author.id], onOpen, onMenu, Modifier, onMenuBounds)
        }
        // The header and rows appear only when some viewed group exists; collapsing hides the rows
        // and keeps the header button.
        if (viewed.isNotEmpty()) {
            item(key = "viewed-title") {
                TextButton(
                    onClick = { showViewed = !showViewed },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) { Text("Просмотренные обновления ${if (showViewed) "⌃" else "⌄"}", Modifier.weight(1f)) }
            }
            if (showViewed) {
                items(viewed, key = { it.key }, contentType = { "author" }) { group ->
                    AuthorRow(group, seen, names[group.latest.author.id], onOpen, onMenu, Modifier, onMenuBounds)
                }
            }
        }
        // As a lazy item, the tail and the page request inside it are composed only once scrolling
        // brings the tail into layout.
        item(key = "tail") {
            // Branch order matters: the spinner shows only on a first load with nothing listed, an
            // error outranks the empty text, and a filled list without an error draws nothing
            // here.
            when {
                loading && items.isEmpty() -> CircularProgressIndicator(modifier = Modifier.padding(24.dp))
                error != null -> Column(modifier = Modifier) {
                    Text(error, color = colors.error)
                    TextButton(onClick = onRefresh, content = retryButtonLambda)
                }
                items.isEmpty() -> Text(
                    "Пока нет статусов",
                    modifier = Modifier.padding(vertical = 24.dp),
                    color = colors.onSurfaceVariant,
                )
            }
            // Reaching the tail asks for the next page, once per list size.
            if (items.isNotEmpty()) LaunchedEffect(items.size) { onNearEnd() }
        }
    }
}

/**
 * One author row: a tap opens the whole group, and a long press reports the row's bounds when
 * known and opens the menu for the group's latest status only. A divider follows every row,
 * outside its click area.
 */
@Composable
private fun AuthorRow(
    group: StatusAuthorGroup,
    seen: Set<String>,
    name: String?,
    onOpen: (StatusAuthorGroup) -> Unit,
    onMenu: (StatusItem) -> Unit,
    modifier: Modifier,
    onMenuBounds: (IntRect) -> Unit,
) {
    val anchor = rememberFloatingContextAnchor103()
    val author = group.latest.author
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = modifier.then(anchor.modifier).fillMaxWidth()
            .combinedClickable(
                role = Role.Button,
                onClick = { onOpen(group) },
                onLongClick = {
                    anchor.bounds?.let(onMenuBounds)
                    onMenu(group.latest)
                },
            )
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(62.dp), contentAlignment = Alignment.Center) {
            UserAvatar(author.avatarUrl, author.firstName, author.lastName, size = 60.dp, userId = author.id)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                name?.takeIf { it.isNotBlank() } ?: author.displayName,
                color = colors.onSurface,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Whole minutes since the latest status, clamped at zero so a future createdAt reads
            // as just now; null when createdAt is missing. It is computed during composition, so
            // the text changes only when the row recomposes.
            val minutes = group.latest.createdAt?.let { Duration.between(it, Instant.now()).toMinutes().coerceAtLeast(0) }
            // Example: 0 minutes gives the just-now text, 45 gives 45 minutes, and 135 gives 2
            // hours because integer division drops the remainder.
            val text = when {
                minutes == null -> "Время неизвестно"
                minutes < 1 -> "Только что"
                minutes < 60 -> "$minutes мин. назад"
                else -> "${minutes / 60} ч. назад"
            }
            Text(text, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
    HorizontalDivider(color = colors.outlineVariant.copy(alpha = 0.4f))
}
