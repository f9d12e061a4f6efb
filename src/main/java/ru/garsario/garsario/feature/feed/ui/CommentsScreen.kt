/*
 * Builds the comments screen over CommentsViewModel: the post card on top, the comment list below,
 * and an input bar that appears only when commenting is allowed. A ReportViewModel keyed
 * "report:comments" supplies the current user's id and drives the report flow. Selection state is
 * remembered here and handed to each row as MutableState objects: the set of chosen comment ids,
 * the comment whose action menu is open, and its anchor. The action menu, the confirm dialogs, the
 * photo viewer and the report host are emitted after the Scaffold, so they appear above it.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.channels.ContentActions
import ru.garsario.garsario.feature.channels.ReactionCounts
import ru.garsario.garsario.feature.channels.copyContent
import ru.garsario.garsario.feature.channels.forwardContent
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.feature.feed.data.PostComment
import ru.garsario.garsario.feature.safety.ui.ReportFlowHost
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.FloatingContextAnchor103
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.TextButton

/** H4: the post on top, its comments with replies and reactions, and the comment field. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommentsScreen(onBack: () -> Unit) {
    val vm: CommentsViewModel = hiltViewModel()
    val reportVm: ReportViewModel = hiltViewModel(key = "report:comments")
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // These are passed as state holders, not values, so CommentListItem can write to them and this
    // screen recomposes.
    val selectedComments = remember { mutableStateOf(emptySet<String>()) }
    val selectedAnchor = remember { mutableStateOf<FloatingContextAnchor103?>(null) }
    val selected = remember { mutableStateOf<PostComment?>(null) }
    var deletingComment by remember { mutableStateOf<PostComment?>(null) }
    var deletingPost by remember { mutableStateOf(false) }
    var photo by remember { mutableStateOf<Pair<Post, Int>?>(null) }
    // Runs once per view model. Each message becomes a snackbar on this screen.
    LaunchedEffect(vm) { vm.messages.collect(SnackbarCollector(snackbar)) }
    val comments = state.comments
    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            TopAppBar(
                title = { Text("Комментарии") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(XionIcons.ArrowBack, "Назад") } },
                actions = {
                    if (selectedComments.value.isNotEmpty()) {
                        // The copied text follows list order, not selection order, with one
                        // "author: text" line per comment. For example, picking c2 and then c1
                        // still yields c1's line first. orEmpty covers the case where comments
                        // have not loaded yet.
                        val text = comments.orEmpty().filter { it.id in selectedComments.value }.joinToString("\n") { "${it.author.name}: ${it.text}" }
                        // Both copy and forward clear the selection afterwards, which leaves
                        // selection mode.
                        TextButton(onClick = { copyContent(context, text); selectedComments.value = emptySet() }) { Text("Копировать") }
                        IconButton(onClick = { forwardContent(context, text); selectedComments.value = emptySet() }) {
                            Icon(XionIcons.Share, "Переслать выбранное")
                        }
                    } else if (state.post?.canDeletePost == true) {
                        // Because of the else-if, post deletion is offered only when nothing is
                        // selected and canDeletePost is exactly true. The icon only opens the
                        // confirm dialog.
                        IconButton(onClick = { deletingPost = true }) { Icon(XionIcons.DeleteOutline, "Удалить публикацию") }
                    }
                },
            )
        },
        bottomBar = { if (vm.canComment) CommentInput(vm, state) },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Until the post has loaded, the header is absent, but the list below still renders.
            state.post?.let { post ->
                item(key = "post") {
                    // The second PostItem argument says whether the current user wrote the post,
                    // compared against the report view model's id. likesEnabled is turned off only
                    // by an explicit false, so null counts as allowed.
                    PostCard(
                        PostItem(post, post.author.id == reportVm.myId, post.canDeletePost),
                        onLike = { vm.reactPost("like") },
                        onComments = {},
                        onDelete = { deletingPost = true },
                        onOpenPhoto = { photo = post to it },
                        onReport = { reportVm.start(ru.garsario.garsario.feature.safety.data.ReportTarget(ru.garsario.garsario.feature.safety.data.ReportTargetType.Post, post.id, post.author.id, post.author.name.takeIf { it.isNotBlank() })) },
                        likesEnabled = post.canReact != false,
                    )
                }
            }
            item(key = "start", content = ComposableSingletonsCommentsScreenKt.lambda1493878789)
            when {
                // The cases are checked in order. The error row shows only while no comments are
                // loaded, so a failed reload over an existing list keeps that list on screen.
                comments == null && state.error != null -> item(key = "error") {
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(XionIcons.ErrorOutline, null)
                        Text(feedErrorText(state.error), Modifier.weight(1f).padding(horizontal = 8.dp))
                        TextButton(onClick = vm::load) { RetryLabel() }
                    }
                }
                // If comments are null and there is no error, the first load is still running.
                comments == null -> item(key = "loading") { LoadingMoreIndicator() }
                comments.isEmpty() -> item(key = "empty", content = ComposableSingletonsCommentsScreenKt.lambda1753113697)
                else -> items(comments, key = { it.id }) { comment ->
                    CommentListItem(comment, state.reloading, comments, vm, reportVm, selectedComments, selectedAnchor, selected)
                }
            }
        }
    }
    // The action menu shows while a comment is selected. Reply is listed only if commenting is
    // allowed, and delete only for the author or when the post's canModerateComments is true.
    selected.value?.let { comment ->
        val mine = comment.author.id == reportVm.myId
        // selectedAnchor may be unset, and in that case null bounds are passed.
        ContentActions(
            text = comment.text,
            mine = comment.myReaction,
            react = { vm.reactComment(comment, it) },
            actions = buildList {
                if (vm.canComment) add("Ответить" to { vm.reply(comment) })
                add("Скопировать" to { copyContent(context, comment.text) })
                // This adds the comment's id to the selection, and the top bar then switches to
                // copy and forward.
                add("Выбрать" to { selectedComments.value = selectedComments.value + comment.id })
                if (mine || state.post?.canModerateComments == true) add("Удалить комментарий" to { deletingComment = comment })
            },
            close = { selected.value = null },
            anchorBounds = selectedAnchor.value?.bounds,
        )
    }
    // deletingComment is cleared before deleteComment is called, so the dialog disappears at once,
    // whatever the request's result.
    deletingComment?.let { comment ->
        AlertDialog(
            onDismissRequest = { deletingComment = null },
            title = { Text("Удалить комментарий?") },
            confirmButton = { Button(onClick = { deletingComment = null; vm.deleteComment(comment) }) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = { deletingComment = null }) { Text("Отмена") } },
        )
    }
    if (deletingPost) {
        // onBack is handed to deletePost instead of being called here, so leaving the screen is
        // left to the view model.
        AlertDialog(
            onDismissRequest = { deletingPost = false },
            title = { Text("Удалить публикацию?") },
            confirmButton = { Button(onClick = { deletingPost = false; vm.deletePost(onBack) }) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = { deletingPost = false }) { Text("Отмена") } },
        )
    }
    // photo pairs the post with the index of the tapped photo. Closing the viewer sets it back to
    // null.
    photo?.let { (post, index) -> PhotoViewer(post.photos, index) { photo = null } }
    // Report results come back as text and are shown in the same snackbar, launched in this
    // screen's coroutine scope.
    ReportFlowHost(reportVm, onMessage = { message -> scope.launch { snackbar.showSnackbar(message) } })
}

@Composable
private fun CommentInput(vm: CommentsViewModel, state: CommentsViewModel.UiState) {
    // imePadding lifts the input bar above the on-screen keyboard.
    Column(Modifier.fillMaxWidth().imePadding().padding(8.dp)) {
        // While replying, a strip names the author being answered. Отмена calls reply(null), which
        // clears the reply.
        state.reply?.let { reply ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Ответ: ${reply.author.name}", Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                TextButton(onClick = { vm.reply(null) }) { Text("Отмена") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(state.draft, vm::onDraft, Modifier.weight(1f), placeholder = { Text("Комментарий…") })
            // Send is disabled for a blank draft and while a send is in progress, so one tap
            // cannot post twice.
            IconButton(onClick = vm::send, enabled = state.draft.isNotBlank() && !state.sending) { Icon(XionIcons.Send, "Отправить") }
        }
    }
}

/** One comment: author, the comment it answers, text, reactions; a long press opens its menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun CommentRow(
    comment: PostComment,
    onReport: (() -> Unit)?,
    onMenu: () -> Unit,
    replyTo: PostComment?,
    onReact: (String) -> Unit,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // combinedClickable with an empty onClick makes the whole row react only to a long press,
    // which opens the same menu as the ⋮ button.
    Row(
        modifier
            .fillMaxWidth()
            .background(if (highlighted) colors.primary.copy(alpha = 0.12f) else colors.background)
            .combinedClickable(onClick = {}, onLongClick = onMenu)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(comment.author.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.width(6.dp))
                // The time is measured against Instant.now() when the row composes, so the label
                // changes only when the row recomposes.
                Text(feedRelativeTime(comment.createdAt, Instant.now()), style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant)
            }
            // The comment being answered is quoted as one ellipsized "author: text" line.
            replyTo?.let {
                Surface(shape = RoundedCornerShape(8.dp), color = colors.surfaceVariant) {
                    Text("${it.author.name}: ${it.text}", Modifier.padding(6.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                }
            }
            Text(comment.text, style = MaterialTheme.typography.bodyLarge)
            ReactionCounts(comment.reactionGroups, comment.myReaction, onReact)
        }
        Box {
            IconButton(onClick = onMenu) { Icon(XionIcons.MoreVert, "Действия") }
        }
        // The report button appears only when onReport is not null.
        onReport?.let { report -> IconButton(onClick = report) { Icon(XionIcons.Flag, "Пожаловаться") } }
    }
}
