/*
 * Renders one feed post as a card: a header with avatar, name, relative time and an optional
 * overflow menu, then the body text, a photo grid and the comment and like buttons. PostCard
 * builds the layout and hands work to PostText, PostPhotos, PostAction and PostMenu. Every user
 * action leaves through the callbacks PostCard receives. The only state kept here is a clock tick
 * for the time label and the menu's open flag. When the post has a channelName, the channel's name
 * and avatar replace the author's everywhere in the header.
 */
package ru.garsario.garsario.feature.feed.ui

import ru.garsario.garsario.feature.settings.ui.TooltipIconButton
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import coil3.compose.AsyncImage
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.ui.chat.ChatColors
import ru.garsario.garsario.feature.chats.ui.chat.ChatLinks
import ru.garsario.garsario.feature.chats.ui.chat.HeonLinkCards
import ru.garsario.garsario.feature.chats.ui.chat.heonLinkContent
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.feature.feed.data.PostPhoto
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.DropdownMenu
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.Surface

/**
 * Used to compute the badge count: rest = photos.size - MAX_TILES, so 7 photos give "+3" and 4 or
 * fewer give no badge.
 */
private const val MAX_TILES = 4

/**
 * Stateless card for a PostItem. onReport defaults to a no-op. With likesEnabled = false the like
 * button ignores both touch and accessibility clicks, but it still shows its count.
 */
@Composable
fun PostCard(
    item: PostItem,
    onLike: () -> Unit,
    onComments: () -> Unit,
    onDelete: () -> Unit,
    onOpenPhoto: (startIndex: Int) -> Unit,
    modifier: Modifier = Modifier,
    onReport: () -> Unit = {},
    likesEnabled: Boolean = true,
) {
    val post = item.post
    val colors = MaterialTheme.colorScheme
    val type = MaterialTheme.typography
    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-reads the clock every 60 seconds, so "5 min" becomes "6 min" without any new data.
    // repeatOnLifecycle cancels the loop while the screen is below STARTED and restarts it on
    // return, which also sets the value at once. The lifecycleOwner key restarts the producer if
    // the owner changes.
    val now by produceState(initialValue = Instant.now(), lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (isActive) {
                value = Instant.now()
                delay(60_000)
            }
        }
    }
    Surface(modifier.fillMaxWidth(), color = colors.background) {
        Column {
            Row(Modifier.padding(start = 12.dp, top = 8.dp, end = 8.dp)) {
                // For channel posts the last name is empty and userId is null, so the avatar is
                // built from the channel name alone and is not linked to any user.
                UserAvatar(
                    url = if (post.channelName != null) post.channelAvatarUrl else post.author.avatarUrl,
                    firstName = if (post.channelName != null) post.channelName else post.author.firstName,
                    lastName = if (post.channelName != null) "" else post.author.lastName,
                    userId = if (post.channelName != null) null else post.author.id,
                    size = 44.dp,
                    modifier = Modifier.padding(top = 5.dp),
                )
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the name all leftover width, which keeps the time and
                        // menu pinned to the right. Long names wrap to two lines, then end in an
                        // ellipsis.
                        Text(
                            text = if (post.channelName != null) post.channelName else post.author.name,
                            style = type.titleSmall,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // Sighted users see the short relative time. Screen readers get the full
                        // timestamp through the contentDescription override.
                        Text(
                            text = " · " + feedRelativeTime(post.createdAt, now),
                            style = type.labelMedium,
                            color = colors.onSurfaceVariant,
                            modifier = Modifier. semantics { contentDescription = feedFullTime(post.createdAt) },
                        )
                        // Меню нужно, если запись чужая (жалоба) или её можно удалить.
                        if (item.canDelete || !item.mine) {
                            // PostMenu filters its items again. For a report-only menu, mine is
                            // false; for a delete item, canDelete is true. So a user's own post
                            // they cannot delete never reaches this branch.
                            PostMenu(
                                mine = item.mine,
                                canDelete = item.canDelete,
                                onDelete = onDelete,
                                onReport = onReport,
                            )
                        }
                    }
                    // Blank or null family names drop both the text and its spacer, so no empty
                    // gap is left.
                    post.familyName?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            text = it,
                            style = type.labelMedium,
                            color = colors.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                    // Text and photos are each optional. The 8 dp spacer is added only when photos
                    // exist, so a text-only post has no trailing gap.
                    Column(Modifier.padding(end = 4.dp)) {
                        if (post.text.isNotEmpty()) {
                            PostText(post.text)
                        }
                        if (post.photos.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            PostPhotos(post.photos, onOpenPhoto)
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // SpaceBetween puts comments at the start and likes at the end of the row.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // The label is the compact count. The description carries the exact
                        // number, so screen readers never hear a rounded value.
                        PostAction(
                            XionIcons.ModeCommentOutlined,
                            colors.onSurfaceVariant,
                            label = feedCompactCount(post.commentsCount),
                            description = "Комментарии: ${post.commentsCount}",
                            onTap = onComments,
                        )
                        // The liked flag switches the icon, tint and spoken description together.
                        // The card only reports the tap; whether the like toggles is decided by
                        // onLike's owner.
                        PostAction(
                            if (post.liked) XionIcons.Favorite else XionIcons.FavoriteBorder,
                            if (post.liked) colors.error else colors.onSurfaceVariant,
                            label = feedCompactCount(post.reactionsCount),
                            description = if (post.liked) {
                                "Вам нравится. Отметок: ${post.reactionsCount}. Нажмите, чтобы снять"
                            } else {
                                "Нравится. Отметок: ${post.reactionsCount}"
                            },
                            onTap = onLike,
                            enabled = likesEnabled,
                        )
                    }
                }
            }
            HorizontalDivider(thickness = 0.5.dp, color = colors.outlineVariant)
        }
    }
}

/** Post body with tappable links, Heon link cards and source chips. */
@Composable
fun PostText(text: String) {
    // The text passes through three stages. postSources splits off source URLs, heonLinkContent
    // pulls Heon links into cards, and ChatLinks marks the remaining URLs as tappable spans.
    val uri = LocalUriHandler.current
    val colors = MaterialTheme.colorScheme
    val type = MaterialTheme.typography
    // Keyed on text, so the stages rerun only when the post body changes, not on every
    // recomposition.
    val src = remember(text) { postSources(text) }
    // Recognised Heon links move out of the text into cards below it.
    val body = remember(src.body) { heonLinkContent(src.body) }
    // This is recomputed on each recomposition. Because it is a key of the remember below, a theme
    // change rebuilds the annotated text with the new colour.
    val linkColor = ChatColors.toneWithContrast(colors.primary, colors.background, 4.5)
    // uri is a key because each link listener captures the handler. A stale handler would
    // otherwise stay in the cached text.
    val annotated = remember(body.text, linkColor, uri) {
        val linkStyle = TextLinkStyles(
            SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline),
        )
        buildAnnotatedString {
            // pos marks the end of the last copied piece. ChatLinks.find must return ranges inside
            // body.text in ascending, non-overlapping order, or substring throws. Example: "see
            // a.ru now" with a link at 4..8 appends "see ", the link "a.ru", then " now".
            var pos = 0
            ChatLinks.find(body.text).forEach { link ->
                append(body.text.substring(pos, link.start))
                // Each link gets its own listener, which opens that link's URL. Any exception from
                // openUri is swallowed, so an unopenable URL does nothing.
                withLink(
                    LinkAnnotation.Url(
                        url = link.url,
                        styles = linkStyle,
                        linkInteractionListener = { runCatching { uri.openUri(link.url) } },
                    ),
                ) { append(body.text.substring(link.start, link.end)) }
                pos = link.end
            }
            // Appends the tail after the last link. With no links, this copies the whole text.
            append(body.text.substring(pos))
        }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // After extraction the text can be blank. For example, a post that is only a Heon link
        // shows just its card and no empty Text.
        if (body.text.isNotBlank()) {
            Text(annotated, style = type.bodyLarge.copy(lineHeight = 1.35.em))
        }
        HeonLinkCards(cards = body.cards)
        // Source URLs render as tappable chips under the text.
        src.urls.forEach { u ->
            val open = remember(u, uri) { { runCatching { uri.openUri(u) }; Unit } }
            // Each source URL gets its own full-width chip, labelled only "Источник".
            // heightIn(48.dp) keeps the touch target at least 48 dp even though the content is
            // small.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.onSurface.copy(alpha = 0.08f))
                    .clickable(role = Role.Button, onClick = open)
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    XionIcons.Link,
                    null,
                    Modifier.size(16.dp),
                    tint = colors.onSurface,
                )
                Spacer(Modifier.width(6.dp))
                Text("Источник", color = colors.onSurface, style = type.labelSmall)
            }
        }
    }
}

/** Family name and post time for a subtitle line. */
fun postSubtitle(p: Post): String {
    // Uses the absolute post time, unlike the card's relative label. Example: familyName "Ивановы"
    // gives "Ивановы · <time>", and null gives only the time.
    val time = RuFormats.feedPostTime(p.createdAt)
    return (p.familyName?.let { "$it · " } ?: "") + time
}

/**
 * clearAndSetSemantics replaces the icon's and count's semantics with one node carrying
 * description and the Button role. The accessibility click action is added only when enabled,
 * which mirrors clickable(enabled).
 */
@Composable
private fun PostAction(
    icon: ImageVector,
    tint: Color,
    label: String,
    description: String,
    onTap: () -> Unit,
    enabled: Boolean = true,
) {
    Row(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onTap)
            .clearAndSetSemantics {
                contentDescription = description
                role = Role.Button
                // Returning true reports the action as handled.
                if (enabled) onClick { onTap(); true }
            }
            .heightIn(min = 48.dp)
            .widthIn(min = 48.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = tint)
        Spacer(Modifier.width(6.dp))
        Text(
            label,
            color = tint,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * The open flag lives only in this composable. Each item closes the menu before it calls its
 * callback, so the menu never stays open over a dialog or navigation the callback starts.
 */
@Composable
private fun PostMenu(
    mine: Boolean,
    canDelete: Boolean,
    onDelete: () -> Unit,
    onReport: () -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    Box {
        TooltipIconButton(XionIcons.MoreHoriz, "Ещё", { menu = true })
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // Reporting is offered only for other people's posts.
            if (!mine) DropdownMenuItem(
                text = { Text("Пожаловаться") },
                onClick = { menu = false; onReport() },
                leadingIcon = { Icon(XionIcons.Flag, null, Modifier.size(18.dp)) },
            )
            // The label tells a moderator deleting someone else's post apart from an author
            // deleting their own. The error colour marks the item as destructive.
            if (canDelete) DropdownMenuItem(
                text = { Text(if (mine) "Удалить" else "Удалить чужую запись") },
                onClick = { menu = false; onDelete() },
                leadingIcon = { Icon(XionIcons.Delete, null, Modifier.size(18.dp)) },
                colors = MenuDefaults.itemColors(
                    textColor = MaterialTheme.colorScheme.error,
                    leadingIconColor = MaterialTheme.colorScheme.error,
                ),
            )
        }
    }
}

/** Photo grid: a single photo keeps its own aspect ratio; several photos fill a
 *  3:2 grid of columns from feedPhotoColumns, with a "+N" badge on the fourth
 *  cell when there are more. Each cell opens the viewer at its own index. */
@Composable
fun PostPhotos(photos: List<PostPhoto>, onOpen: (startIndex: Int) -> Unit) {
    // An empty list renders nothing, not an empty bordered box.
    if (photos.isEmpty()) return
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(14.dp)
    val container = Modifier.fillMaxWidth().clip(shape).border(0.5.dp, colors.outlineVariant, shape)
    // A single photo uses its own aspect ratio, or 4:3 when aspectRatio is null. Its tap opens the
    // viewer at index 0.
    if (photos.size == 1) {
        val p = photos[0]
        // Keyed on onOpen, so the tile gets a stable lambda until the callback itself changes.
        val onTap = remember(onOpen) { { onOpen(0) } }
        PhotoTile(
            p,
            "Фото. Нажмите, чтобы открыть",
            onTap,
            container.aspectRatio(p.aspectRatio ?: (4f / 3f)),
        )
        return
    }
    // Several photos share a fixed 3:2 box. Each list from feedPhotoColumns holds the photo
    // indices for one column. Columns split the width equally, and cells within a column split the
    // height equally, with 2 dp gaps.
    Row(container.aspectRatio(3f / 2f), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        feedPhotoColumns(photos.size).forEach { cols ->
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                cols.forEach { i ->
                    Box(Modifier.fillMaxWidth().weight(1f)) {
                        // Every index from feedPhotoColumns must be below photos.size, or this
                        // lookup throws.
                        val p = photos[i]
                        val description = "Фото ${i + 1} из ${photos.size}. Нажмите, чтобы открыть"
                        // Keyed on both onOpen and i, so each cell opens the viewer at its own
                        // photo.
                        val onTap = remember(onOpen, i) { { onOpen(i) } }
                        PhotoTile(p, description, onTap, Modifier.matchParentSize())
                        val rest = photos.size - MAX_TILES // "+N" over the fourth cell when there are more photos
                        // The badge sits only over the cell showing index 3. Example: 6 photos put
                        // "+2" on the fourth photo under a 55% black scrim.
                        if (rest > 0 && i == 3) {
                            Box(
                                Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.55f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    "+$rest", color = Color.White,
                                    style = MaterialTheme.typography.headlineSmall,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PhotoTile(photo: PostPhoto, description: String, onClick: () -> Unit, modifier: Modifier) {
    // The stored URL goes through AppConfig.mediaUrl before loading. The surfaceVariant background
    // shows while the image loads or if it fails. Crop fills the cell without letterboxing.
    AsyncImage(
        model = AppConfig.mediaUrl(photo.url),
        contentDescription = description,
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant).clickable(onClick = onClick),
        contentScale = ContentScale.Crop,
    )
}
