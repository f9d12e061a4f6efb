/*
 * Renders one full-screen status page: a photo or video, an author and caption overlay, and a
 * column of action buttons. Timing is handed to a StatusPlayback controller kept per item id. The
 * page feeds it active/allowed state after each composition, plus tap, hold and drag gestures,
 * photo load results and ExoPlayer events. An audience-restricted video must first get a media
 * session from LocalStoryMedia114 before its source is set. Long-lived lambdas read callbacks
 * through rememberUpdatedState, and input is honoured only while the page is both active and
 * allowed.
 */
package ru.garsario.garsario.feature.statuses.ui

import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import coil3.compose.AsyncImage
import coil3.compose.SubcomposeAsyncImage
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.net.originDataSource133
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.rememberFloatingContextAnchor103
import ru.garsario.garsario.ui.power.KeepScreenAwake118

/**
 * Audio attributes shared by every status player, marking the sound as media of movie type;
 * rememberStatusVideo applies them to each player it builds.
 */
private val STATUS_AUDIO = AudioAttributes.Builder()
    .setUsage(C.USAGE_MEDIA)
    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
    .build()

// Soft shadow that keeps light text readable over bright media.
private val TEXT_SHADOW = Shadow(
    color = Color.Black.copy(alpha = 0.54f),
    offset = Offset.Zero,
    blurRadius = 6f,
)

// Clears the player FAB.
val ACTIONS_ABOVE_FAB = 96.dp

/**
 * The item's id keys the playback controller, the photo pause flag and the gesture detectors, so a
 * new id starts from a clean state. The boolean results of onNextStory and onNextAuthor are
 * returned to accessibility services as whether the action was handled. Input is ignored unless
 * active and allowed are both true.
 */
@Composable
fun StatusPlayerPage(
    item: StatusItem,
    active: Boolean,
    /** Audience check result; restricted media is requested only when allowed. */
    allowed: Boolean,
    muted: Boolean,
    photoSeconds: Int,
    ttlHours: Int,
    actionsBottom: Dp,
    onFinished: () -> Boolean,
    onViewed: () -> Unit,
    onLike: () -> Unit,
    onComments: () -> Unit,
    onToggleMute: () -> Unit,
    onMenu: () -> Unit,
    /** Receives the bounds of the menu button before [onMenu] is called. */
    onMenuBounds: (IntRect) -> Unit = {},
    onNextStory: (() -> Boolean)? = null,
    onNextAuthor: (() -> Boolean)? = null,
) {
    // Supplies the modifier that the menu button attaches and the bounds measured from it; those
    // bounds go to onMenuBounds just before onMenu runs.
    val anchor = rememberFloatingContextAnchor103()
    val scope = rememberCoroutineScope()
    // Latest callbacks and state for use from remembered lambdas.
    val currentFinished = rememberUpdatedState(onFinished)
    val currentViewed = rememberUpdatedState(onViewed)
    val currentNextStory = rememberUpdatedState(onNextStory)
    val currentNextAuthor = rememberUpdatedState(onNextAuthor)
    val currentPhotoSeconds = rememberUpdatedState(photoSeconds)
    // Every gesture handler and accessibility action checks this value first, so a page that is
    // off screen or restricted ignores input without having to rebuild its handlers.
    val currentInteractive = rememberUpdatedState(active && allowed)
    // The photo duration is a lambda read on each use, so a changed photoSeconds takes effect on
    // the same controller; for example, 5 seconds gives 5 × 1000 = 5000 ms.
    val playback = remember(item.id) {
        StatusPlayback(
            item.isPhoto,
            item.mine,
            scope,
            { currentPhotoSeconds.value * 1_000L },
            { currentViewed.value() },
            {},
            false,
            { currentFinished.value() },
            true,
            true,
        )
    }
    // Keyed on the controller instance, so when the item id changes the old controller is disposed
    // before the new one is used.
    DisposableEffect(playback) { onDispose { playback.dispose() } }
    // Pause state for photos only, flipped by taps; it shows the pause icon below and resets when
    // the item id changes.
    val photoTapPaused = remember(item.id) { mutableStateOf(false) }
    // Photos have no player; videos acquire a media session only while active and allowed.
    val video = if (item.isPhoto) {
        null
    } else {
        // The remembered player follows the current muted, active and allowed values; when it is
        // rebuilt, the video value changes and latestVideo picks it up.
        rememberStatusVideo(item, muted, playback, active, allowed)
    }
    // The tap detector is keyed only on the item id and on which callbacks exist, so it reads the
    // video through this value to see a player rebuilt after a session change.
    val latestVideo = rememberUpdatedState(video)
    // Push the current active/allowed state to the playback controller after each composition.
    SideEffect { playback.update(active, allowed) }

    // A photo with no next-story callback gets no click semantics; taps on it still toggle its
    // pause through the pointer handler.
    val semantics =
        if (onNextStory == null && video == null) Modifier
        else Modifier.semantics(mergeDescendants = false) {
            if (onNextAuthor != null) {
                customActions = listOf(
                    CustomAccessibilityAction("Следующий автор") {
                        // Returning false tells the accessibility service that the action was not
                        // handled while the page is not interactive.
                        if (!currentInteractive.value) return@CustomAccessibilityAction false
                        // A missing callback or a false result both count as not handled.
                        currentNextAuthor.value?.invoke() == true
                    },
                )
            }
            // The label is fixed when composed: the next-status label if navigation exists,
            // otherwise the pause label while the video is set to play and the continue label when
            // it is not.
            onClick(
                label = when {
                    onNextStory != null -> "Следующий статус"
                    video?.playWhenReady == true -> "Пауза"
                    else -> "Продолжить"
                },
            ) {
                if (!currentInteractive.value) return@onClick false
                val nextStory = currentNextStory.value
                if (nextStory != null) {
                    nextStory()
                } else {
                    // This reports the current playWhenReady, meaning whether the video was
                    // playing before the tap, the same value the pointer tap passes.
                    video?.let { playback.onTap(it.player.playWhenReady) }
                    true
                }
            }
        }

    val mediaGestureModifier = Modifier
        .fillMaxSize()
        .background(Color.Black)
        .testTag("status-media-${item.id}")
        .then(semantics)
        // Press holds playback; a tap goes to the next status or toggles pause.
        .pointerInput(item.id, onNextStory != null, onNextAuthor != null) {
            // onPress runs for every press, including those that end as taps. onHoldStart runs
            // only while interactive, but onHoldEnd runs after every release or cancel. A hold
            // that started while interactive is therefore ended even if the page stops being
            // interactive mid-press.
            detectTapGestures(
                onPress = {
                    if (currentInteractive.value) playback.onHoldStart()
                    tryAwaitRelease()
                    playback.onHoldEnd()
                },
                onTap = {
                    if (currentInteractive.value) {
                        val nextStory = currentNextStory.value
                        val tapVideo = latestVideo.value
                        when {
                            nextStory != null -> nextStory()
                            // This passes the pre-tap playWhenReady so the controller can toggle
                            // from the current state.
                            tapVideo != null -> playback.onTap(tapVideo.player.playWhenReady)
                            else -> {
                                // This inverts the pause flag and passes the pre-tap playing
                                // state. Unpaused gives playing = true, the flag becomes paused,
                                // and onTap(true) runs; the next tap sends onTap(false).
                                val playing = !photoTapPaused.value
                                photoTapPaused.value = playing
                                playback.onTap(playing)
                            }
                        }
                    }
                },
            )
        }
        .then(
            if (onNextStory == null && onNextAuthor == null) {
                // The drag detector is installed only when there is a story or an author to swipe
                // to.
                Modifier
            } else {
                Modifier.pointerInput(item.id) {
                    // 48 dp is converted with this pointer scope's density; at density 2.5 the
                    // threshold is 120 px.
                    val swipeThresholdPx = 48.dp.toPx()
                    // This holds the drag vector summed from the start of each gesture. onDrag
                    // consumes every change, so other handlers do not act on the same movement.
                    var total = Offset.Zero
                    detectDragGestures(
                        onDragStart = {
                            total = Offset.Zero
                            if (currentInteractive.value) playback.onHoldStart()
                        },
                        onDragEnd = {
                            try {
                                // The swipe classifier gets the summed drag and the threshold; any
                                // intent other than next story or next author is ignored, as are
                                // the callbacks' boolean results.
                                if (currentInteractive.value) when (
                                    StatusNavigation114.swipe(
                                        total.x,
                                        total.y,
                                        swipeThresholdPx,
                                    )
                                ) {
                                    StatusNavigation114.Intent.NextStory ->
                                        currentNextStory.value?.invoke()
                                    StatusNavigation114.Intent.NextAuthor ->
                                        currentNextAuthor.value?.invoke()
                                    else -> Unit
                                }
                            } finally {
                                // The hold is ended in finally so that a throwing navigation
                                // callback cannot leave playback held.
                                playback.onHoldEnd()
                            }
                        },
                        onDragCancel = { playback.onHoldEnd() },
                        onDrag = { change, drag ->
                            change.consume()
                            total += drag
                        },
                    )
                }
            },
        )

    // Children are drawn in order: media first, then the gradient, caption and action column on
    // top of it.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The media fills the whole page.
        Box(mediaGestureModifier) {
            if (video != null) {
                // The third argument gates the screen wake lock and the loading of restricted
                // posters.
                VideoSurface(video, item, active && allowed)
            } else {
                // Load start, success and failure of the photo are reported straight to the
                // controller through these references.
                StatusPhoto(
                    item = item,
                    onReady = playback::onPhotoReady,
                    onFailed = playback::onMediaFailed,
                    enabled = active && allowed,
                    onLoading = playback::onMediaLoading114,
                )
            }
            // This icon is shown only when the video has loaded but is not set to play, whether it
            // was paused by a tap, a hold or the controller. Its description changes with whether
            // taps navigate.
            if (video != null && video.ready && !video.playWhenReady) {
                Icon(
                    XionIcons.playArrow,
                    if (onNextStory != null) "Пауза при удержании" else "Пауза. Нажмите, чтобы продолжить",
                    Modifier.align(Alignment.Center).size(78.dp),
                    tint = OnDark.secondary,
                )
            }
            // The photo pause icon is decorative and has no description.
            if (item.isPhoto && photoTapPaused.value) {
                Icon(
                    XionIcons.pause, null,
                    Modifier.align(Alignment.Center).size(64.dp),
                    tint = OnDark.faint,
                )
            }
        }
        // The gradient keeps white text readable over bright photos.
        Box(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(260.dp).background(
                Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.75f)))
            )
        )

        // End padding keeps the text clear of the action column.
        AuthorAndCaption(
            item = item,
            ttlHours = ttlHours,
            Modifier.align(Alignment.BottomStart).padding(start = 16.dp, end = 84.dp, top = 0.dp, bottom = 28.dp),
        )

        // The bottom padding comes from the caller, so the column can be lifted above other
        // controls.
        Column(
            Modifier.align(Alignment.BottomEnd).padding(end = 12.dp, bottom = actionsBottom),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The count is the visible label, the description repeats it for screen readers, and
            // the state description reports whether the user has liked the status.
            ActionButton(
                if (item.likedByMe) XionIcons.favorite else XionIcons.favoriteBorder,
                "${item.likes}",
                "Нравится: ${item.likes}",
                onLike,
                if (item.likedByMe) OnDark.likeRed else OnDark.icon,
                if (item.likedByMe) "Отмечено" else "Не отмечено",
            )
            ActionButton(
                XionIcons.modeCommentOutlined,
                "${item.comments}",
                "Комментарии: ${item.comments}",
                onComments,
            )
            // Mute is offered only for videos, since photos have no audio.
            if (!item.isPhoto) {
                ActionButton(
                    if (muted) XionIcons.volumeOff else XionIcons.volumeUp,
                    "",
                    if (muted) "Включить звук" else "Выключить звук",
                    onToggleMute,
                )
            }
            // The views entry has no action; ActionButton still makes it clickable, but the click
            // does nothing.
            ActionButton(
                XionIcons.visibilityOutlined, "${item.views}",
                "Просмотры: ${item.views}", null,
            )
            // Before layout the anchor bounds can be null; onMenuBounds is then skipped, but
            // onMenu still runs.
            ActionButton(
                XionIcons.moreHoriz, "", "Ещё: поделиться, удалить",
                { anchor.bounds?.let(onMenuBounds); onMenu() },
                modifier = anchor.modifier,
            )
        }
    }
}

/**
 * Builds or reuses an ExoPlayer wrapped in StatusVideo for the item and current owner. An
 * audience-restricted story gets a source only through a media session, which exists only while
 * the page is active and allowed. Listeners copy the player's state into StatusVideo and report
 * readiness and end of playback to the controller. Disposal detaches everything and releases the
 * player.
 */
@Composable
private fun rememberStatusVideo(
    item: StatusItem,
    muted: Boolean,
    playback: StatusPlayback,
    active: Boolean,
    allowed: Boolean,
): StatusVideo {
    val context = LocalContext.current
    // A null URL leaves the player without a media item and marks the video as failed.
    val uri = AppConfig.mediaUrl(item.videoUrl)
    val localStoryRuntime = LocalStoryMedia114.current
    // The captured owner is part of every remember key below, so a new owner yields a new session
    // and a new player.
    val ownership = localStoryRuntime?.captureOwner()
    // A non-null audience marks a restricted story that needs a session from the local runtime
    // before playback.
    val addressableLocalStory = item.audience != null
    // Cleared on dispose so a late session callback no longer acts for this page.
    val guardState = remember(item.id, ownership, active, allowed) {
        AtomicBoolean(active && allowed)
    }
    // Acquire one session per story and owner and release it in the DisposableEffect below.
    val mediaSession = remember(item.id, ownership, active, allowed) {
        // There is no session for a public story, for an inactive or disallowed page, or when the
        // runtime or owner is missing.
        if (
            !addressableLocalStory ||
            !active ||
            !allowed ||
            localStoryRuntime == null ||
            ownership == null
        ) {
            null
        } else {
            // The callback returns true if the owner action ran and false if the guard has already
            // been cleared.
            localStoryRuntime.videoSession(ownership) { tryOwn ->
                // Only run the action while this page still holds ownership.
                if (guardState.get()) { tryOwn(); true } else false
            }
        }
    }
    // The guard is cleared before the session closes, so callbacks that arrive during or after the
    // close are refused.
    DisposableEffect(mediaSession, guardState) {
        onDispose {
            guardState.set(false)
            mediaSession?.close()
        }
    }
    // For public stories the session stays null, so a change of active or allowed keeps the same
    // player. For restricted stories each such change creates a new session and so a new player.
    val video = remember(item.id, ownership, mediaSession) {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    originDataSource133(context),
                ),
            )
            .apply {
                // With a session, its data source factory replaces the origin factory set just
                // above.
                mediaSession?.let {
                    setMediaSourceFactory(DefaultMediaSourceFactory(it.factory))
                }
            }
            .build().apply {
                repeatMode = Player.REPEAT_MODE_OFF
                // The initial volume follows muted at build time; the LaunchedEffect below applies
                // later changes.
                volume = if (muted) 0f else 1f
                // Pause when headphones are disconnected.
                setHandleAudioBecomingNoisy(true)
                // Preparing never starts playback by itself.
                playWhenReady = false
                // A restricted story gets a media item only when a session exists; a public one
                // gets it whenever the URL is non-null.
                if (uri != null && (!addressableLocalStory || mediaSession != null)) {
                    setMediaItem(MediaItem.fromUri(uri)); prepare()
                }
            }.let {
                // Example: a restricted story on an active, allowed page with no runtime has a
                // null session, so failed is true. The same story on an inactive page is not
                // failed; it has no source and keeps showing its poster and spinner.
                StatusVideo(it).apply {
                    // A missing source, or an audience-restricted story without a
                    // session while active and allowed, is unavailable.
                    failed = uri == null ||
                        (addressableLocalStory && active && allowed && mediaSession == null)
                }
            }
    }

    // Keyed on the video, so each new player gets its own listener and sink, and the old ones are
    // torn down.
    DisposableEffect(video) {
        val player = video.player
        // Lets the playback controller start and pause this player.
        val sink = ExoStatusVideoSink(player)
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                video.playing = isPlaying
            }
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                video.playWhenReady = playWhenReady
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                // ready is true only in STATE_READY, so rebuffering after a start brings the
                // poster and spinner back.
                video.ready = playbackState == Player.STATE_READY
                // The controller is notified on every entry into STATE_READY, including after
                // rebuffering, and receives the sink for this player.
                if (playbackState == Player.STATE_READY) playback.onVideoReady(sink)
                if (playbackState == Player.STATE_ENDED) playback.onVideoEnded()
            }
            override fun onPlayerError(error: PlaybackException) { video.failed = true }
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Zero sizes are skipped so the previous aspect stays. For example, 1080 × 1920
                // with a pixel ratio of 1 gives 1080 / 1920 = 0.5625.
                if (videoSize.width > 0 && videoSize.height > 0) {
                    video.aspect = videoSize.width *
                        videoSize.pixelWidthHeightRatio / videoSize.height
                }
            }
        }
        player.addListener(listener)
        // The listener is removed first so that events fired during release do not write state.
        // The sink is then detached from the controller before the player is released.
        onDispose {
            player.removeListener(listener)
            playback.onVideoDetached114(sink)
            player.release()
        }
    }
    // Keyed on the video as well as muted, so a rebuilt player also gets the current volume and
    // focus settings.
    LaunchedEffect(video, muted) {
        video.player.volume = if (muted) 0f else 1f
        // Request audio focus only while sound is on.
        video.player.setAudioAttributes(STATUS_AUDIO, !muted)
    }
    return video
}

/**
 * Draws the video over its poster. The surface is sized by aspect ratio once it is known, and an
 * error message replaces the video after a failure.
 */
@Composable
private fun VideoSurface(video: StatusVideo, item: StatusItem, enabled: Boolean) {
    // Keep the screen on only while the video is actually playing.
    KeepScreenAwake118(enabled && video.playing && !video.failed)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The poster shows only until the first ready state and is hidden after a failure.
        if (!video.ready && !video.failed) {
            AppConfig.mediaUrl(item.thumbUrl)?.let { thumbnail ->
                // Audience-restricted posters go through the story image runtime.
                if (item.audience != null) {
                    StoryImage114(
                        url = thumbnail,
                        description = null,
                        modifier = Modifier.fillMaxSize(),
                        enabled = enabled,
                    )
                } else {
                    AsyncImage(
                        model = thumbnail, contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
        // No surface after a permanent error.
        if (!video.failed) {
            // The factory binds the new TextureView once; update binds it again on recomposition,
            // so a rebuilt player draws into the same view.
            AndroidView(
                factory = { context ->
                    TextureView(context).also { video.player.setVideoTextureView(it) }
                },
                modifier = if (video.aspect > 0f) Modifier.aspectRatio(video.aspect) else Modifier.fillMaxSize(),
                update = { video.player.setVideoTextureView(it) },
            )
        }
        // Only the error message or the spinner is shown, never both; the spinner appears while
        // the video is loading and has not failed.
        if (video.failed) {
            Text(
                "Статус не открывается",
                Modifier.padding(32.dp), color = OnDark.secondary, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else if (!video.ready) {
            CircularProgressIndicator(color = OnDark.secondary)
        }
    }
}

/**
 * Loads a status photo with an optional low-resolution preview underneath it. Restricted photos go
 * through StoryImage114 and public ones through Coil, and both report ready, failed and loading to
 * the caller.
 */
@Composable
private fun StatusPhoto(
    item: StatusItem,
    onReady: () -> Unit,
    onFailed: () -> Unit,
    enabled: Boolean,
    onLoading: () -> Unit,
) {
    // For a photo status, the full image URL comes from the videoUrl field.
    val image = AppConfig.mediaUrl(item.videoUrl)
    // Skip the thumbnail when it is the same file as the full image.
    val small = AppConfig.mediaUrl(item.thumbUrl)?.takeIf { it != image }
    val localStoryRuntime = LocalStoryMedia114.current
    val localStoryOwner = localStoryRuntime?.captureOwner()
    // Restart the load state whenever the source, owner or enabled state changes.
    key(item.id, item.author, item.audience, image, small, localStoryRuntime, localStoryOwner, enabled) {
        // Both flags restart at false whenever any key above changes.
        val settled = remember { mutableStateOf(false) }
        val failed = remember { mutableStateOf(false) }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The preview shows only while enabled and until the full image settles or fails;
            // restricted previews are requested at size 480.
            if (image != null && small != null && enabled && !settled.value && !failed.value) {
                if (item.audience != null) {
                    StoryImage114(
                        url = small,
                        description = null,
                        modifier = Modifier.fillMaxSize(),
                        enabled = enabled,
                        size = 480,
                    )
                } else {
                    AsyncImage(
                        model = small, contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            // A missing image URL reports failure once per item id and shows the error text.
            if (image == null) {
                LaunchedEffect(item.id) { onFailed() }
                PhotoError()
            } else if (item.audience != null) {
                // onLoading clears both flags so that on a reload the preview appears again under
                // the loading image.
                StoryImage114(
                    url = image,
                    description = item.cleanCaption ?: "Фото: ${item.author.displayName}",
                    modifier = Modifier.fillMaxSize(),
                    enabled = enabled,
                    onReady = { settled.value = true; onReady() },
                    onFailed = { failed.value = true; onFailed() },
                    onLoading = { settled.value = false; failed.value = false; onLoading() },
                )
            } else {
                // Public photos use Coil with their own spinner and error slots, and Fit scaling
                // to match the preview.
                SubcomposeAsyncImage(
                    model = image,
                    contentDescription = item.cleanCaption ?: "Фото: ${item.author.displayName}",
                    modifier = Modifier.fillMaxSize(),
                    loading = { CircularProgressIndicator(color = OnDark.secondary) },
                    error = { PhotoError() },
                    onSuccess = { settled.value = true; onReady() },
                    onError = { failed.value = true; onFailed() },
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * Centred error text shown when a photo cannot be loaded.
 */
@Composable
private fun PhotoError() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Фото не открывается", color = OnDark.secondary, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Shows avatar and name, up to three lines of caption, and a remaining-lifetime label. The label
 * is recomputed each time the clock state ticks.
 */
@Composable
private fun AuthorAndCaption(item: StatusItem, ttlHours: Int, modifier: Modifier) {
    // Tick every 30 seconds so the remaining-lifetime label stays current.
    val now by produceState(Instant.now()) {
        // The loop ends only when produceState's coroutine is cancelled as this leaves
        // composition.
        while (true) { delay(30_000); value = Instant.now() }
    }
    // A null result hides the lifetime line.
    val remaining = RuFormats.statusLifeLabel(item.createdAt, ttlHours, now)
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            UserAvatar(
                url = item.author.avatarUrl,
                firstName = item.author.firstName,
                lastName = item.author.lastName,
                size = 40.dp,
                userId = item.author.id,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                item.author.displayName,
                fontWeight = FontWeight.Bold, color = OnDark.text,
                style = MaterialTheme.typography.titleMedium.copy(shadow = TEXT_SHADOW),
                maxLines = 1, // Long names stay on one line.
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The caption block, including its spacer, is left out when there is no caption.
        item.cleanCaption?.let {
            Spacer(Modifier.height(8.dp))
            Text(
                it, color = OnDark.text,
                style = MaterialTheme.typography.bodyLarge.copy(shadow = TEXT_SHADOW),
                maxLines = 3, overflow = TextOverflow.Ellipsis,
            )
        }
        if (remaining != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                remaining, color = OnDark.secondary,
                style = MaterialTheme.typography.bodyMedium.copy(shadow = TEXT_SHADOW),
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * An icon over an optional text label, exposed to accessibility as a single button carrying the
 * given description and state.
 */
@Composable
private fun ActionButton(
    icon: ImageVector,
    label: String,
    description: String,
    onClick: (() -> Unit)?,
    tint: Color = OnDark.icon,
    state: String? = null,
    // Optional modifier; the menu button passes its anchor here.
    modifier: Modifier = Modifier,
) {
    // The minimum size gives a 48 dp touch target. Merged semantics make the icon and label read
    // as one element with the given description.
    Column(
        modifier
            .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
            .clickable(role = Role.Button) { onClick?.invoke() }
            .semantics(mergeDescendants = true) {
                contentDescription = description
                if (state != null) stateDescription = state
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // This draws a blurred black copy, offset by 1 dp, under the real icon as a drop
            // shadow.
            Icon(
                icon,
                null,
                Modifier
                    .size(32.dp)
                    .offset(1.dp, 1.dp)
                    .blur(3.dp),
                Color.Black.copy(alpha = 0.45f),
            )
            Icon(icon, null, Modifier.size(32.dp), tint)
        }
        // An empty label is left out, as for the mute and menu buttons.
        if (label.isNotEmpty()) Text(
            label,
            Modifier.padding(top = 3.dp), color = OnDark.text,
            style = MaterialTheme.typography.labelLarge.copy(
                fontWeight = FontWeight.SemiBold,
                shadow = TEXT_SHADOW,
            ),
        )
    }
}
