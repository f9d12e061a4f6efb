/*
 * Shows a chat's photos and videos in a full-screen dialog with a horizontal pager, a thumbnail
 * strip and top and bottom bars. The item list comes from the chat's message feed mapped through
 * GalleryRules.collect. The pager's current page is tracked as an item key, so when the feed
 * changes, GalleryRules.reconcile can move the pager back onto the same item. Share and save run
 * as coroutines that share one busy flag, and their outcomes, like starring, are reported through
 * a MediaSnackState popup. Reply, forward, delete and show-in-chat appear only with a host and
 * when GalleryRules.actions allows them.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackPopup
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackState
import ru.garsario.garsario.feature.chats.ui.media.view.VideoPlayerDialog
import ru.garsario.garsario.feature.chats.ui.media.view.ZoomableImage
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Thumbnail sizes for the strip. THUMB_H also sets the strip's height below: 56 + 12 = 68 dp,
 * which includes 6 dp of padding above and below.
 */
internal val THUMB_W = 40.dp
internal val THUMB_H = 56.dp
internal val THUMB_CURRENT_W = 56.dp

/** How many of the chat's newest messages the viewer pages through. */
private const val GALLERY_MESSAGES = 500

/**
 * Full-screen viewer of a chat's photos and videos, opened on [startKey] of [message]: swipe
 * between them, thumbnails below, save, share and star; with a [host], also reply, forward,
 * delete and show in chat.
 */
@Composable
fun ChatGalleryViewer(
    message: ChatMessage,
    startKey: String?,
    host: ChatGalleryHost?,
    onDismiss: () -> Unit,
) {
    val services = rememberGalleryServices()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snack = remember { MediaSnackState() }
    val busy = remember { mutableStateOf(false) }
    // Rebuilt only when the chat or the opened message changes. Before the feed first emits, the
    // list is collected from an empty list plus the opened message.
    val items by remember(message.chatId, message.id) {
        // Latch shared with the map below: it turns true the first time a feed list contains the
        // opened message, and then stays true.
        val seen = kotlin.jvm.internal.Ref.BooleanRef()
        // If opening the feed throws, the viewer works from an empty feed instead of failing.
        val feed = runCatching { services.messages().feed(message.chatId, GALLERY_MESSAGES) }.getOrElse { flowOf(emptyList()) }
        // Until the feed has once contained the opened message, that message is passed to collect
        // alongside the list; after that, null is passed. Example: if the first list lacks message
        // 7, message 7 is passed. Once a list includes 7, the latch sets, and later lists get null
        // even if 7 disappears again.
        feed.map { GalleryRules.collect(it, if (seen.element || it.any { m -> m.id == message.id }) null.also { seen.element = true } else message) }
    }.collectAsState(GalleryRules.collect(emptyList(), message))
    // Starred message ids, used for the star icon of the current item.
    val favorites by remember { services.favorites().ids }.collectAsState(emptySet())
    // A negative index from indexOf becomes page 0. rememberPagerState reads this value only on
    // first composition.
    val startIndex = GalleryRules.indexOf(items, startKey).coerceAtLeast(0)
    val pager = rememberPagerState(initialPage = startIndex) { items.size }
    // Key of the item on screen. It starts from startKey, or from an empty string when startKey is
    // null, until the pager reports a page.
    val currentKey = remember { mutableStateOf(startKey.orEmpty()) }
    var playing by remember { mutableStateOf<GalleryItem?>(null) }
    var forwarding by remember { mutableStateOf<ChatMessage?>(null) }
    // Each change of currentPage stores that page's item key, so the position can be found again
    // after the list is rebuilt.
    LaunchedEffect(pager) { snapshotFlow { pager.currentPage }.collect { page -> items.getOrNull(page)?.let { currentKey.value = it.key } } }
    // Runs on each new item list: reconcile picks the index for currentKey, given the old page. A
    // negative result or the same page leaves the pager alone; otherwise the pager jumps there
    // without animation.
    LaunchedEffect(items) {
        val index = GalleryRules.reconcile(items, currentKey.value, pager.currentPage)
        if (index >= 0 && index != pager.currentPage) pager.scrollToPage(index)
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            if (items.isEmpty()) {
                Text("Нет фото и видео", color = Color.White, modifier = Modifier.align(Alignment.Center))
            } else {
                // Pages are keyed by item key, so inserted or removed items keep their page state.
                // An index outside the list falls back to the index itself.
                HorizontalPager(state = pager, modifier = Modifier.fillMaxSize(), key = { items.getOrNull(it)?.key ?: it }) { page ->
                    val item = items.getOrNull(page) ?: return@HorizontalPager
                    // Videos show only a play button here; playback opens in a separate dialog
                    // through playing.
                    if (item.isVideo) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            IconButton(onClick = { playing = item }) {
                                Icon(XionIcons.playCircleFill, contentDescription = GalleryTexts.PLAY_VIDEO, tint = Color.White)
                            }
                        }
                    } else {
                        // active is true only for the page now shown.
                        ZoomableImage(item.attachment, active = page == pager.currentPage, modifier = Modifier.fillMaxSize())
                    }
                }
            }
            // Null when the list is empty or the page is past its end. In that case the author,
            // date and all action buttons are hidden.
            val current = items.getOrNull(pager.currentPage)
            Column(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).statusBarsPadding()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onDismiss) { Icon(GalleryIcons.ChevronBack, contentDescription = GalleryTexts.BACK, tint = Color.White) }
                    Column(Modifier.weight(1f)) {
                        if (current != null) {
                            Text(GalleryRules.author(current.message, host?.myId), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(GalleryRules.dateTime(current.message.createdAt), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    if (current != null) {
                        val starred = current.message.id in favorites
                        IconButton(onClick = { toggleFavorite(scope, services, current.message, snack) }) {
                            Icon(
                                if (starred) GalleryIcons.StarFilled else GalleryIcons.StarOutline,
                                contentDescription = if (starred) GalleryTexts.FAVORITE_REMOVE else GalleryTexts.FAVORITE_ADD,
                                tint = Color.White,
                            )
                        }
                        // Share and save are disabled together while either one runs, because both
                        // set the same busy flag.
                        IconButton(onClick = ShareAction(scope, busy, services, current, context, snack), enabled = !busy.value) {
                            Icon(GalleryIcons.Share, contentDescription = GalleryTexts.SHARE, tint = Color.White)
                        }
                        IconButton(onClick = { save(scope, busy, services, current, snack) }, enabled = !busy.value) {
                            Icon(ru.garsario.garsario.feature.chats.ui.media.editor.EditorIcons.Download, contentDescription = GalleryTexts.SAVE, tint = Color.White)
                        }
                    }
                }
            }
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).navigationBarsPadding()) {
                // With a single item, no strip is shown.
                if (items.size > 1) {
                    // A thumbnail tap animates the pager to that index; the strip receives
                    // pager.currentPage as the current index.
                    val strip = ThumbStripItemContent(items, pager.currentPage, MaterialTheme.colorScheme, { index -> scope.launch { pager.animateScrollToPage(index) } }, items)
                    LazyRow(
                        Modifier.fillMaxWidth().height(THUMB_H + 12.dp).padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Thumbnails use the same item keys as the pager pages.
                        items(items.size, key = { items[it].key }) { index -> strip(this, index) }
                    }
                }
                if (current != null && host != null) {
                    // hasHost is always true here, because this block runs only with a host.
                    val actions = GalleryRules.actions(current.message, host.myId, host.isAdmin, hasHost = true)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        if (actions.reply) {
                            // Reply and show-in-chat close the viewer after calling the host.
                            // Delete keeps the viewer open, so any later change to the feed is
                            // handled by the reconcile effect above.
                            IconButton(onClick = { host.reply(current.message); onDismiss() }) {
                                Icon(XionIcons.replyOutlined, contentDescription = GalleryTexts.REPLY_LONG, tint = Color.White)
                            }
                        }
                        if (actions.forward) {
                            // Stores the message shown at tap time, so the forward dialog keeps it
                            // even if the pager moves.
                            IconButton(onClick = { forwarding = current.message }) {
                                Icon(XionIcons.forward, contentDescription = GalleryTexts.FORWARD, tint = Color.White)
                            }
                        }
                        if (actions.showInChat) {
                            IconButton(onClick = { host.showInChat(current.message); onDismiss() }) {
                                Icon(XionIcons.chatBubbleOutline, contentDescription = GalleryTexts.SHOW_IN_CHAT, tint = Color.White)
                            }
                        }
                        if (actions.delete) {
                            IconButton(onClick = { host.delete(current.message) }) {
                                Icon(XionIcons.deleteOutline, contentDescription = GalleryTexts.DELETE, tint = Color.White)
                            }
                        }
                    }
                    // Choosing a target clears forwarding before calling host.forward, which
                    // closes this dialog; Cancel and dismiss only clear it.
                    forwarding?.let { m ->
                        AlertDialog(
                            onDismissRequest = { forwarding = null },
                            confirmButton = { TextButton(onClick = { forwarding = null }) { Text("Отмена") } },
                            title = { Text("Переслать в…") },
                            text = {
                                LazyColumn {
                                    // forwardTargets is called on each composition of this list,
                                    // and its ids must be unique because they serve as LazyColumn
                                    // keys.
                                    items(host.forwardTargets(), key = { it.id }) { target ->
                                        ListItem(
                                            headlineContent = { Text(target.peerName ?: target.title ?: "Чат", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                            modifier = Modifier.clickable { forwarding = null; host.forward(target, m) },
                                        )
                                    }
                                }
                            },
                        )
                    }
                }
            }
            // Placed last in the Box so that the popup draws above the pager and the bars.
            MediaSnackPopup(snack)
        }
    }
    // Placed outside the gallery Dialog, so the player is its own dialog shown over the gallery.
    // Dismissing it clears playing and returns to the gallery.
    playing?.let { item -> VideoPlayerDialog(item.attachment, onDismiss = { playing = null }) }
}

/** What a screen reader says for a thumbnail. */
internal fun accessibilityLabel(item: GalleryItem, index: Int, all: List<GalleryItem>, isCurrent: Boolean): String =
    GalleryTexts.thumb(item.isVideo, index + 1, all.size) + if (isCurrent) ", открыто" else ""

/** Stars or unstars the message and says which. */
internal fun toggleFavorite(scope: CoroutineScope, services: GalleryEntryPoint, message: ChatMessage, snack: MediaSnackState) {
    // toggle returns the new state: true means the message is now starred.
    scope.launch {
        val now = services.favorites().toggle(message.id)
        snack.show(if (now) GalleryTexts.FAVORITE_ADDED else GalleryTexts.FAVORITE_REMOVED)
    }
}

/** Opens the system share sheet for the item's file. */
internal fun share(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    services: GalleryEntryPoint,
    item: GalleryItem,
    context: Context,
    snack: MediaSnackState,
) {
    // Ignores the tap while a share or save is running. The flag is set before launching, so a
    // second tap in the same frame is rejected.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            // A null intent means no share intent could be built for the attachment, and it is
            // reported as a failure.
            val intent = services.files().shareIntent(item.attachment)
            if (intent == null) snack.show(GalleryTexts.SHARE_FAILED) else context.startActivity(intent)
        } finally {
            // Cleared in finally, so the buttons come back even when the call throws or the scope
            // is cancelled.
            busy.value = false
        }
    }
}

/**
 * Saves the item's file to the device gallery and shows a snack text that matches each SaveResult.
 */
private fun save(scope: CoroutineScope, busy: MutableState<Boolean>, services: GalleryEntryPoint, item: GalleryItem, snack: MediaSnackState) {
    // Same guard as share, on the same busy flag.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            snack.show(
                when (services.files().saveToGallery(item.attachment)) {
                    SaveResult.Saved -> GalleryTexts.SAVED
                    SaveResult.NeedsShare -> GalleryTexts.SAVE_USE_SHARE
                    SaveResult.Failed -> GalleryTexts.SAVE_FAILED
                },
            )
        } finally {
            busy.value = false
        }
    }
}
