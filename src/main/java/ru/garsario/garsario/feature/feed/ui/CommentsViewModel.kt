/*
 * Keeps the comment screen state for one post, whose id, comment permission and highlight values
 * come from the navigation route. load shows stored copies of the post and comments first and then
 * replaces them with fresh ones from the repository. It runs at creation and again whenever the
 * repository reports a comment change for this post id. Reactions, deletions and sending a comment
 * each call load after they succeed. Errors from these calls go out once through messages, while
 * load errors are kept in state.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.CommentsRoute
import ru.garsario.garsario.feature.feed.data.FeedRepository
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.feature.feed.data.PostComment

@HiltViewModel
class CommentsViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val repo: FeedRepository,
) : ViewModel() {
    private val postId = savedState.toRoute<CommentsRoute>().postId
    /**
     * Used only as the fallback for canComment until a post has been loaded.
     */
    private val routeCanComment = savedState.toRoute<CommentsRoute>().canComment
    val highlightCommentId = savedState.toRoute<CommentsRoute>().highlightCommentId
    val highlightPost = savedState.toRoute<CommentsRoute>().highlightPost

    data class UiState(
        val comments: List<PostComment>? = null,
        val post: Post? = null,
        val postError: Boolean = false,
        val error: Throwable? = null,
        val reloading: Boolean = false,
        val initialLoadFinished: Boolean = false,
        val draft: String = "",
        val reply: PostComment? = null,
        val sending: Boolean = false,
        val sentCount: Int = 0,
    )

    private val _state = MutableStateFlow(UiState())
    val state = _state.asStateFlow()
    /**
     * Each message reaches a single collector, and sends suspend only once the buffer is full.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages = _messages.receiveAsFlow()
    private var loadJob: Job? = null
    /**
     * Set before launching and cleared in finally, so a second action started while one is running
     * is dropped, not queued.
     */
    private var actionBusy = false
    val canComment: Boolean
        get() {
            // A failed post request with no post on hand blocks commenting. Otherwise the loaded
            // post decides, and the route flag applies only while post is null.
            if (_state.value.postError && _state.value.post == null) return false
            return _state.value.post?.canComment ?: routeCanComment
        }

    init {
        load()
        viewModelScope.launch {
            repo.commentsChanged.filter { it == postId }.collect { load() }
        }
    }

    fun load() {
        // A call made while a load runs is ignored, so a change event or a post-action reload can
        // be skipped during a running load.
        if (loadJob?.isActive == true) return
        loadJob = viewModelScope.launch {
            val postCached = _state.value.post
            // A stored post is shown only if nothing is on screen yet, and a failure to read it is
            // ignored.
            if (postCached == null) {
                runCatching { repo.savedPost(postId) }.getOrNull()
                    ?.let { saved -> _state.update { it.copy(post = saved) } }
            }
            try {
                val post = repo.post(postId)
                _state.update { it.copy(post = post, postError = false) }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // The post is not accessible any more: drop it and skip loading comments
                val deleted = e is retrofit2.HttpException && e.code() in setOf(401, 403, 404)
                _state.update {
                    it.copy(post = if (deleted) null else it.post, postError = true)
                }
                if (deleted) {
                    _state.update {
                        it.copy(comments = null, reloading = false, error = e)
                    }
                    return@launch
                }
            }
            if (_state.value.comments == null) {
                // Stored comments fill the list only if no comments arrived in the meantime.
                runCatching { repo.savedComments(postId) }.getOrNull()?.let { c ->
                    _state.update { if (it.comments != null) it else it.copy(comments = c) }
                }
            }
            _state.update { it.copy(reloading = true) }
            try {
                val fresh = repo.comments(postId)
                _state.update {
                    it.copy(comments = fresh, error = null, reloading = false, initialLoadFinished = true)
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // Existing comments stay visible when the refresh fails. Only error is set.
                _state.update { it.copy(error = e, reloading = false, initialLoadFinished = true) }
            }
        }
    }

    fun onDraft(text: String) {
        _state.update { it.copy(draft = text) }
    }

    fun reply(comment: PostComment?) {
        _state.update { it.copy(reply = comment) }
    }

    private fun action(block: suspend () -> Unit) {
        if (actionBusy) return
        actionBusy = true
        viewModelScope.launch {
            try {
                block()
                // Refreshes after a successful action. It is skipped if the block threw.
                load()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                _messages.send(feedErrorText(e))
            } finally {
                actionBusy = false
            }
        }
    }

    fun reactPost(type: String) = action {
        // Does nothing when no post is loaded, though load still runs afterwards.
        _state.value.post?.let { repo.reactPost(it, type) }
    }

    fun reactComment(comment: PostComment, type: String) = action {
        repo.reactComment(postId, comment, type)
    }

    fun deleteComment(comment: PostComment) = action {
        repo.deleteComment(postId, comment.id)
    }

    fun deletePost(done: () -> Unit) = action {
        repo.deletePost(postId)
        // Called only when the delete did not throw.
        done()
    }

    fun send() {
        if (!canComment) return
        val s = _state.value
        val text = s.draft.trim()
        // Blank drafts and repeat taps while a send is in flight are ignored.
        if (text.isEmpty() || s.sending) return
        _state.update { it.copy(sending = true) }
        viewModelScope.launch {
            try {
                // Uses the reply captured before launch, even if the user changed it during the
                // send.
                val comment = repo.addComment(postId, text, s.reply?.id)
                _state.update { cur ->
                    val upsert = (cur.comments ?: emptyList()).filterNot { it.id == comment.id } + comment
                    cur.copy(
                        comments = upsert,
                        draft = "",
                        reply = null,
                        sending = false,
                        sentCount = cur.sentCount + 1,
                    )
                }
                load()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // The draft and reply are kept so the user can retry.
                _state.update { it.copy(sending = false) }
                _messages.send(feedErrorText(e))
            }
        }
    }
}
