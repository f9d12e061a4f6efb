/*
 * Draws one channel feed row for the post at a given list index and wires that row's callbacks
 * into shared screen state. The constructor holds the screen's shared holders; the selection set,
 * viewed media, video player, and post pending deletion are all changed only through the action
 * objects. Each composition reads those holders, decides whether to show a selection checkbox and
 * which actions are allowed, builds the overflow menu entries, and passes everything to
 * ChannelPostBubble. The callbacks are wrapped in remember with their inputs as keys, so a
 * recomposition reuses them until one of those inputs changes.
 */
package ru.garsario.garsario.feature.channels

import android.content.Context
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryFiles
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled

/**
 * Content of a single post row in the channel feed list.
 */
internal class ChannelScreenItemContent(
    private val items: List<Post>,
    private val state: State<ChannelUiState>,
    private val channel: HeonChannel?,
    private val reportViewModel: ReportViewModel,
    private val viewModel: ChannelsViewModel,
    private val channelId: String,
    private val navController: NavHostController,
    private val selectedPosts: MutableState<Set<String>>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val gallery: GalleryFiles,
    private val snackbarHostState: SnackbarHostState,
    private val viewing: MutableState<ViewMediaState?>,
    private val video: MutableState<VideoPlayerState?>,
    private val deleting: MutableState<Post?>,
) {
    /**
     * As an operator extension on LazyItemScope, an instance is called like a function inside a
     * lazy list item block, which also provides the scope that animateItem needs.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
            // The caller must pass an index below items.size, or this lookup throws.
            val post = items[index]
            val uiMotionEnabled = LocalUiMotionEnabled.current
            // Item animations run only when motion is enabled and the screen is not busy; passing
            // null for a spec turns that animation off.
            val animateItems = uiMotionEnabled && !state.value.busy
            Column(
                Modifier.animateItem(
                    fadeInSpec = if (animateItems) tween(200) else null,
                    placementSpec = if (animateItems) tween(200) else null,
                    fadeOutSpec = if (animateItems) tween(160) else null,
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The checkbox row appears on every post once at least one post is selected.
                // Unchecking the last one empties the set, which removes the checkbox from all
                // rows.
                if (selectedPosts.value.isNotEmpty()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The set is replaced, not mutated, so the MutableState assignment
                        // triggers recomposition. Adding an id that is already there, or removing
                        // one that is absent, leaves the contents unchanged.
                        Checkbox(
                            checked = selectedPosts.value.contains(post.id),
                            onCheckedChange = remember(post) {
                                { checked: Boolean ->
                                    selectedPosts.value =
                                        if (checked) selectedPosts.value + post.id else selectedPosts.value - post.id
                                }
                            },
                        )
                        Text("Выбрать публикацию")
                    }
                }
                // With a null channel, publishing and liking are both false.
                val canPublish = channel?.canPublish ?: false
                // Example: subscribed and likesEnabled are true, but busy is true, so canLike is
                // false until the busy flag clears.
                val canLike = channel?.let { it.subscribed && it.likesEnabled && !state.value.busy } ?: false
                // Reporting is offered only for posts written by someone else
                val isForeign = post.author.id != reportViewModel.myId
                // Menu entries appear in the order they are added. The save entry is present only
                // when the post has at least one photo or video.
                val extraActions = buildList {
                    add("Выбрать" to remember(post) { selectPostToggle(post, selectedPosts) })
                    // postLink is a remember key below, so the copy and forward callbacks are
                    // rebuilt whenever the channel id or post id changes the link.
                    val postLink = ChannelLinks.postUrl(channelId, post.id)
                    add("Копировать ссылку" to remember(context, postLink) { copyPostLink(context, postLink) })
                    add("Переслать" to remember(context, channel, postLink) { forwardPost(context, channel, postLink) })
                    if (post.photos.isNotEmpty() || post.videos.isNotEmpty()) {
                        add(
                            "Сохранить фото и видео" to remember(coroutineScope, post, gallery) {
                                savePostMedia(coroutineScope, post, snackbarHostState, gallery)
                            }
                        )
                    }
                }
            // The first nine arguments are positional, so their order must match the parameter
            // order of ChannelPostBubble.
            ChannelPostBubble(
                post,
                canPublish,
                canLike,
                remember(channel, viewModel, channelId, post) { postActionOne(channel, viewModel, channelId, post) },
                remember(navController, post, channel) { postActionTwo(navController, post, channel) },
                remember(post) { viewMediaAction(post, viewing) },
                remember { videoAction(video) },
                remember(post) { deletePostAction(post, deleting) },
                remember(reportViewModel, post) { reportPostAction(reportViewModel, post) },
                onReact = remember(viewModel, channelId, post) { ReactToPostAction(viewModel, channelId, post) },
                extraActions = extraActions,
                canReport = isForeign,
            )
            }
    }
}

// The row's actions, one per menu entry or button of the post bubble.
private fun selectPostToggle(post: Post, selectedPosts: MutableState<Set<String>>): () -> Unit = SelectPost(post, selectedPosts)
/**
 * Each helper only constructs the action object and returns it as the function type the bubble
 * expects.
 */
private fun copyPostLink(context: Context, link: String): () -> Unit = CopyLinkAction(context, link)
private fun forwardPost(context: Context, channel: HeonChannel?, link: String): () -> Unit = ForwardLinkAction(context, channel, link)
private fun savePostMedia(scope: CoroutineScope, post: Post, snackbar: SnackbarHostState, gallery: GalleryFiles): () -> Unit =
    SaveAttachmentsAction(scope, post, snackbar, gallery)
private fun viewMediaAction(post: Post, viewing: MutableState<ViewMediaState?>): (Int) -> Unit = ViewPostAt(post, viewing)
/**
 * This is remembered in the row without keys, so it captures only the video holder and keeps that
 * one instance across recompositions.
 */
private fun videoAction(video: MutableState<VideoPlayerState?>): (Attachment) -> Unit = SetVideoAttachment(video)
private fun deletePostAction(post: Post, deleting: MutableState<Post?>): () -> Unit = SetDeletingPost(post, deleting)
private fun reportPostAction(reports: ReportViewModel, post: Post): () -> Unit = ReportPostAction(reports, post)
/**
 * The channel can be null here and is passed on as is.
 */
private fun postActionOne(channel: HeonChannel?, vm: ChannelsViewModel, id: String, post: Post): () -> Unit = LikeAction(channel, vm, id, post)
private fun postActionTwo(nav: NavHostController, post: Post, channel: HeonChannel?): () -> Unit = OpenCommentsAction(nav, post, channel)
