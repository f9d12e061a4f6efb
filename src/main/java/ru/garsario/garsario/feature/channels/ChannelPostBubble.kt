/*
 * Draws one channel post as a start-aligned chat bubble: photos in rows of two, full-width video
 * tiles, text, reaction counts, a like button with the time, an optional comments row, and a
 * context menu. The only local state is the menu flag. The bubble's long press and the overflow
 * button both set it, and the menu's close callback clears it. The floating anchor's modifier sits
 * on the bubble, and its bounds are passed to the menu. Apart from copying the text, every action
 * is handed back to the caller through the passed lambdas.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.chat.ChatColors
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.feature.feed.ui.PostText
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FilledIconButton
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.motion.rememberFloatingContextAnchor103

@Composable
fun ChannelPostBubble(
    post: Post,
    canPublish: Boolean,
    likesEnabled: Boolean,
    onLike: () -> Unit,
    onComments: () -> Unit,
    onPhoto: (Int) -> Unit,
    onVideo: (Attachment) -> Unit,
    onDelete: () -> Unit,
    onReport: () -> Unit,
    showComments: Boolean = true,
    showActions: Boolean = true,
    onReact: ((String) -> Unit)? = null,
    extraActions: List<Pair<String, () -> Unit>> = emptyList(),
    canReport: Boolean = true,
) {
    // Remembered, so the menu stays open across recompositions until close sets it back to false.
    var menu by remember { mutableStateOf(false) }
    // Records the bubble's layout bounds through anchor.modifier; these become anchorBounds so the
    // menu can be placed relative to the bubble.
    val anchor = rememberFloatingContextAnchor103()
    val scheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // The bottom-start corner is 4dp while the other three are 18dp, giving the bubble a
        // tail-like corner on the start side.
        val bubbleShape = RoundedCornerShape(18.dp, 18.dp, 18.dp, 4.dp)
        // weight(1f) takes the row width left beside the 32dp trailing spacer, capped at 540dp.
        // The tap handler is empty, so only a long press does anything here.
        Surface(
            modifier = Modifier.weight(1f).widthIn(max = 540.dp).then(anchor.modifier).combinedClickable(
                onClick = { },
                onLongClick = { menu = true },
            ),
            shape = bubbleShape,
            color = scheme.surface,
        ) {
            Column {
                // Photos are paired into rows; 5 photos give rows [0,1], [2,3], [4], and the flat
                // index rowIndex * 2 + itemIndex makes the last one index 4, sent to onPhoto and
                // labelled "Фото 5".
                post.photos.chunked(2).forEachIndexed { rowIndex, row ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(3.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEachIndexed { itemIndex, photo ->
                            val index = rowIndex * 2 + itemIndex
                            // A photo alone in its row keeps its own width/height ratio clamped to
                            // 0.5..2, with a missing side taken as 1. For example, 1200x300 gives
                            // 4, clamped to 2, and 300x1200 gives 0.25, clamped to 0.5. Paired
                            // photos are square.
                            AsyncImage(
                                model = AppConfig.mediaUrl(photo.url),
                                contentDescription = "Фото ${index + 1}",
                                modifier = Modifier.weight(1f).aspectRatio(
                                    if (row.size == 1) {
                                        (
                                            (photo.width ?: 1).toFloat() / (
                                                photo.height
                                                    ?: 1
                                                ).toFloat()
                                            ).coerceIn(0.5f, 2f)
                                    } else {
                                        // Square cells keep the two photos of a pair the same
                                        // height whatever their sizes.
                                        1f
                                    },
                                ).clickable { onPhoto(index) },
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
                // Each video gets a 220dp full-width tile; the tile and its centered play button
                // both call onVideo with the same attachment.
                post.videos.forEach { video ->
                    Box(
                        modifier = Modifier.fillMaxWidth().height(220.dp).clickable { onVideo(video) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // With no thumbUrl the tile shows only the play button over the bubble's
                        // surface color.
                        video.thumbUrl?.let { thumb ->
                            AsyncImage(
                                model = AppConfig.mediaUrl(thumb),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        FilledIconButton(onClick = { onVideo(video) }) { Icon(XionIcons.PlayArrow, null) }
                    }
                }
                Column(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Blank or whitespace-only text renders nothing, so media-only posts show no
                    // empty text block.
                    if (post.text.isNotBlank()) PostText(post.text)
                    // Taps on reaction chips reach the caller only when onReact is non-null;
                    // otherwise they are dropped.
                    ReactionCounts(post.reactionGroups, post.myReaction) { onReact?.invoke(it) }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Shows reactionsCount, not a separate like count. When likesEnabled is
                        // false the button is disabled but the count still shows.
                        TextButton(onClick = onLike, enabled = likesEnabled) {
                            Icon(if (post.liked) XionIcons.Favorite else XionIcons.FavoriteBorder, "Нравится", modifier = Modifier.size(18.dp))
                            Text(" ${post.reactionsCount}")
                        }
                        Spacer(Modifier.weight(1f))
                        // Formats createdAt in the device's default zone as 24-hour HH:mm. The
                        // color comes from ChatColors.toneWithContrast applied to the variant tone
                        // against the surface.
                        Text(
                            post.createdAt.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")),
                            color = ChatColors.toneWithContrast(scheme.onSurfaceVariant, scheme.surface),
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // Opens the same menu as a long press. Hiding it with showActions does not
                        // stop the long press from opening the menu.
                        if (showActions) {
                            Box {
                                IconButton(onClick = { menu = true }, modifier = Modifier.size(48.dp)) {
                                    Icon(XionIcons.MoreVert, "Действия")
                                }
                            }
                        }
                    }
                }
                // Tapping anywhere in this row opens comments; the label carries commentsCount.
                if (showComments) {
                    HorizontalDivider()
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(onClick = onComments).padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(XionIcons.ChatBubbleOutline, null, modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(10.dp))
                        Text("Комментарии · ${post.commentsCount}", modifier = Modifier.weight(1f))
                        Icon(XionIcons.ArrowForward, "Открыть комментарии", modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
        // The fixed trailing gap keeps the bubble off the end edge even at full weight.
        Spacer(modifier = Modifier.width(32.dp))
    }
    // The menu is composed only while open; the context is read here so the copy action can use
    // it.
    if (menu) {
        val context = LocalContext.current
        // Emoji reactions in the menu are offered only when likesEnabled is true; otherwise react
        // is null.
        ContentActions(
            text = post.text,
            mine = post.myReaction,
            react = onReact.takeIf { likesEnabled },
            close = { menu = false },
            anchorBounds = anchor.bounds,
            actions = buildList {
                // Menu order: reply (only when comments are shown), copy, the caller's extra
                // actions, delete if canPublish, then report if canReport.
                if (showComments) add("Ответить" to onComments)
                add("Скопировать" to { copyContent(context, post.text) })
                addAll(extraActions)
                if (canPublish) {
                    add("Удалить публикацию" to onDelete)
                }
                if (canReport) {
                    add("Пожаловаться" to onReport)
                }
            },
        )
    }
}
