/*
 * Shows chat attachments full screen: a swipeable photo viewer whose pages are zoomable images,
 * and a video player with its own timeline and sound controls. Each ZoomableImage keeps its own
 * scale and offset, and every change to the offset passes through clampOffset so the enlarged
 * image stays within its overhang. The photo pager tells each page whether it is current, and a
 * page that leaves resets to 1×. The video dialog builds a player per playback address and polls
 * its position twice a second while the screen is started. It mirrors the playing state and errors
 * into Compose state through a listener and releases the player on dispose. Both dialogs draw
 * ViewerTopBar over their content.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import android.view.LayoutInflater
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import kotlinx.coroutines.delay
import ru.garsario.garsario.R
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.MediaTexts
import ru.garsario.garsario.feature.chats.ui.media.common.imageModel
import ru.garsario.garsario.feature.chats.ui.media.common.playbackUri
import ru.garsario.garsario.feature.chats.ui.media.common.rememberChatMedia
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.wallpaper.PauseAutumnSceneForOverlay

/**
 * MIN_SCALE is the fitted size, so a pinch can never shrink the image below it; DOUBLE_TAP_SCALE
 * is the fixed target a double tap zooms in to.
 */
private const val MIN_SCALE = 1f
private const val MAX_SCALE = 4f
private const val DOUBLE_TAP_SCALE = 2.5f

/**
 * Просмотрщик фото полноэкранным диалогом: свайп листает страницы, кнопка назад и Back закрывают.
 */
@Composable
fun PhotoViewerDialog(
    images: List<Attachment>,
    start: Int,
    onDismiss: () -> Unit,
) {
    // This return must come before the pager: for an empty list lastIndex is -1, and coerceIn(0,
    // -1) throws.
    if (images.isEmpty()) return
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Out-of-range starts are clamped. With 3 images, start 7 opens page 2 and start -1 opens
        // page 0.
        val pagerState = rememberPagerState(initialPage = start.coerceIn(0, images.lastIndex)) { images.size }
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Pages are keyed by URL, so the URLs in images must be distinct, because pager keys
            // must be unique.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                key = { images[it].url },
            ) { page ->
                ZoomableImage(
                    att = images[page],
                    active = pagerState.currentPage == page,
                )
            }
            // The counter is 1-based and only appears with more than one image. For example, the
            // first of three pages passes (1, 3).
            ViewerTopBar(
                title = if (images.size > 1) MediaTexts.pageOf(pagerState.currentPage + 1, images.size) else null,
                onBack = onDismiss,
            )
        }
    }
}

/** Тёмная (не реагирующая на тему) полоса поверх полноэкранного просмотрщика. */
@Composable
private fun ViewerTopBar(title: String?, onBack: () -> Unit) {
    // The background comes before statusBarsPadding, so the translucent strip also covers the
    // status bar area while the button sits below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.45f))
            .statusBarsPadding()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            val tint = Color.White
            Icon(XionIcons.arrowBack, contentDescription = "Назад", tint = tint)
        }
        if (title != null) {
            Spacer(Modifier.width(8.dp))
            Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Картинка с масштабированием (pinch 1×–[MAX_SCALE]×), панорамированием и двойным тапом (1× ⇄ зум к точке тапа).
 * [contentColor] — цвет спиннера загрузки и сообщения об ошибке (по умолч. белый).
 * Одиночный тап вызывает [onTap]. Если задан [onDrag], перетаскивание передаётся родителю вместо
 * панорамирования; по отпусканию пальца вызывается [onDragEnd]. Сброс к 1× при уходе со страницы ([active]).
 */
@Composable
fun ZoomableImage(
    att: Attachment,
    active: Boolean,
    modifier: Modifier = Modifier,
    contentColor: Color = Color.White,
    onTap: (() -> Unit)? = null,
    onDrag: ((Float) -> Unit)? = null,
    onDragEnd: (() -> Unit)? = null,
) {
    // Scale and offset feed the graphicsLayer below. The offset is a translation in pixels applied
    // after scaling about the centre.
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    // Starts true so the spinner shows until the first image state arrives.
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf(false) }
    // Both pointerInput blocks are keyed on Unit and never restart, so they read the latest
    // callbacks through these holders rather than the ones captured at first composition.
    val onTapState = rememberUpdatedState(onTap)
    val onDragState = rememberUpdatedState(onDrag)
    val onDragEndState = rememberUpdatedState(onDragEnd)

    // Перелистнули со страницы — возвращаем масштаб/смещение к исходному состоянию.
    LaunchedEffect(active) {
        // Only the move to inactive resets the view, so a page that comes back is already at 1×.
        if (!active) {
            scale = 1f
            offset = Offset.Zero
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Because onDoubleTap is set, onTap only fires once the double-tap timeout has
                // passed without a second tap.
                detectTapGestures(
                    onDoubleTap = { tap ->
                        if (scale > 1.01f) {
                            // The 1.01 threshold absorbs float drift after a pinch back toward 1×.
                            // Any visible zoom makes the double tap return to fit.
                            scale = 1f
                            offset = Offset.Zero
                        } else {
                            // Зум к точке тапа: содержимое растёт из центра, поэтому, чтобы точка тапа
                            // осталась на месте, её смещение = (tap − центр) · (1 − зум).
                            val cx = size.width / 2f
                            val cy = size.height / 2f
                            // Worked example: on a 1000×2000 view, a tap at (800, 1000) gives
                            // tapped = (300, 0) and pan = 300 − 750 = −450. That is within maxX =
                            // 750, and the tapped point lands at 500 + 300·2.5 − 450 = 800,
                            // unchanged.
                            val tapped = tap - Offset(cx, cy)
                            offset = clampOffset(
                                pan = tapped - tapped * DOUBLE_TAP_SCALE,
                                scale = DOUBLE_TAP_SCALE,
                                viewWidth = size.width.toFloat(),
                                viewHeight = size.height.toFloat(),
                            )
                            scale = DOUBLE_TAP_SCALE
                        }
                    },
                    onTap = { onTapState.value?.invoke() },
                )
            }
            .pointerInput(Unit) {
                // Щипок масштабирует, перетаскивание панорамирует или передаётся родителю через [onDrag].
                awaitEachGesture {
                    // requireUnconsumed = false lets this loop start even when another handler has
                    // already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val gestureZoom = event.calculateZoom()
                        val gesturePan = event.calculatePan()
                        // This branch handles any pinch, and also one-finger drags while zoomed.
                        // With gestureZoom 1 the scale stays put and only gesturePan moves the
                        // image, so onDrag is reached only near 1× without a pinch.
                        if (gestureZoom != 1f || gestureZoom == 1f && scale > 1.01f) {
                            // Масштабируем относительно точки между пальцами.
                            val centroid = event.calculateCentroid(useCurrent = false) - Offset(
                                size.width / 2f,
                                size.height / 2f,
                            )
                            // The factor actually applied is recomputed after clamping. For
                            // example, at scale 3.5 a zoom of 1.5 gives 5.25, which is clamped to
                            // 4, so applied = 4 / 3.5 ≈ 1.14 and the centroid shift uses 1.14, not
                            // 1.5.
                            val newScale = (scale * gestureZoom).coerceIn(MIN_SCALE, MAX_SCALE)
                            val applied = newScale / scale
                            // centroid · (1 − applied) shifts the image so the area between the
                            // fingers stays roughly under them, as in the double-tap formula. The
                            // finger movement is then added on top.
                            offset = clampOffset(
                                pan = offset + centroid * (1f - applied) + gesturePan,
                                scale = newScale,
                                viewWidth = size.width.toFloat(),
                                viewHeight = size.height.toFloat(),
                            )
                            scale = newScale
                        } else if (gesturePan != Offset.Zero) {
                            // With onDrag set, only the vertical movement is handed over and the
                            // horizontal part is dropped. Consuming every change keeps handlers
                            // that respect consumption from acting on the same drag.
                            if (onDragState.value != null) {
                                // Вертикальный перенос отдаём родителю, содержимое не двигаем.
                                onDragState.value?.invoke(gesturePan.y)
                                event.changes.forEach { it.consume() }
                            } else {
                                // This branch only runs at scale 1.01 or below, where clampOffset
                                // allows at most half a percent of the view of travel. The offset
                                // rarely changes, so the drag is usually left unconsumed.
                                val newScale = scale.coerceAtLeast(MIN_SCALE)
                                val newOffset = clampOffset(
                                    pan = offset + gesturePan * newScale,
                                    scale = newScale,
                                    viewWidth = size.width.toFloat(),
                                    viewHeight = size.height.toFloat(),
                                )
                                // Changes are consumed only when the image really moved, so a drag
                                // against the clamp edge stays available to the parent pager.
                                val consumed = newOffset != offset
                                offset = newOffset
                                if (consumed) {
                                    event.changes.forEach { it.consume() }
                                }
                            }
                        }
                    } while (event.changes.any { it.pressed })
                    // This runs after the last pointer lifts for every gesture, including taps and
                    // pinches, not only for drags passed to onDrag.
                    onDragEndState.value?.invoke()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Empty counts as loading, so the spinner also shows before the request starts. The Error
        // state switches to the message instead.
        AsyncImage(
            model = att.imageModel(),
            contentDescription = "Открыть фото",
            contentScale = ContentScale.Fit,
            onState = { state ->
                loading = state is AsyncImagePainter.State.Loading || state is AsyncImagePainter.State.Empty
                loadError = state is AsyncImagePainter.State.Error
            },
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // graphicsLayer scales about the layer centre by default, which is the origin
                    // the offset formulas above and clampOffset assume.
                    scaleX = scale
                    scaleY = scale
                    translationX = offset.x
                    translationY = offset.y
                },
        )
        if (loading && !loadError) CircularProgressIndicator(color = contentColor)
        if (loadError) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                Icon(XionIcons.brokenImageOutlined, contentDescription = null, tint = contentColor, modifier = Modifier.size(48.dp))
                Spacer(Modifier.height(8.dp))
                Text("Не удалось загрузить фото", color = contentColor, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * Scaling about the centre makes the content overhang each side by size · (scale − 1) / 2. For
 * example, at width 1000 and scale 2, maxX is 500, so pan.x 800 becomes 500. At scale 1 or below
 * both bounds are 0 and the offset is forced to zero. The bounds use the view size, not the fitted
 * image bounds.
 */
internal fun clampOffset(pan: Offset, scale: Float, viewWidth: Float, viewHeight: Float): Offset {
    val maxX = ((viewWidth * (scale - 1f)) / 2f).coerceAtLeast(0f)
    val maxY = ((viewHeight * (scale - 1f)) / 2f).coerceAtLeast(0f)
    return Offset(pan.x.coerceIn(-maxX, maxX), pan.y.coerceIn(-maxY, maxY))
}

/** Полноэкранный плеер видео с таймлайном. Во время звонка звук по умолчанию выключен. */
@OptIn(UnstableApi::class)
@Composable
fun VideoPlayerDialog(
    att: Attachment,
    callActiveOverride: Boolean? = null,
    onDismiss: () -> Unit,
) {
    PauseAutumnSceneForOverlay()
    val mediaUrl = rememberChatMedia()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val attachmentUrl = att.url
    // Пересчитывается только при смене URL вложения.
    val playback = remember(attachmentUrl) { att.playbackUri() }
    // Явный [callActiveOverride] важнее подписки на звонок из [MediaCallState].
    val muteOnCall = callActiveOverride ?: hiltViewModel<MediaCallState>()
        .call
        .collectAsStateWithLifecycle().value?.active == true

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        BackHandler { onDismiss() }
        // This initial value is read once. Later, the muteOnCall effect can only turn the sound
        // off, never back on.
        var volumeOn by remember { mutableStateOf(!muteOnCall) }
        var isPlaying by remember { mutableStateOf(false) }
        var playbackError by remember { mutableStateOf<String?>(null) }
        var position by remember { mutableStateOf(0L) }
        var duration by remember { mutableStateOf(0L) }

        // Плеер пересоздаётся при смене адреса воспроизведения.
        val player = remember(playback) {
            mediaUrl.playerCache().playerBuilder(
                playback,
            )
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    /* handleAudioFocus = */ false,
                )
                .setHandleAudioBecomingNoisy(true)
                .build().apply {
                    // With a null address no media item is set. The player is still prepared, its
                    // duration stays unknown and the slider stays disabled.
                    playback?.let { setMediaItem(MediaItem.fromUri(it)) }
                    playWhenReady = true
                    prepare()
                }
        }

        // Keyed on volumeOn, so every toggle reapplies the volume; 0 mutes the sound without
        // pausing.
        LaunchedEffect(player, volumeOn) { player.volume = if (volumeOn) 1f else 0f }
        LaunchedEffect(muteOnCall) { if (muteOnCall) volumeOn = false }
        // Позиция и длительность опрашиваются, пока экран активен.
        LaunchedEffect(player, lifecycle) {
            // repeatOnLifecycle cancels this loop when the lifecycle drops below STARTED and
            // restarts it on return. While the duration is unknown, the player reports a negative
            // value, which is coerced to 0 and keeps the slider disabled.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    position = player.currentPosition
                    duration = player.duration.coerceAtLeast(0L)
                    delay(500)
                }
            }
        }
        DisposableEffect(player) {
            // Any voice playback is stopped whenever a video player is created.
            mediaUrl.voicePlayer().stop()

            // The video pauses on ON_STOP, and nothing here resumes it on start.
            val lifecycleObserver = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) player.pause()
            }
            val listener = object : Player.Listener {
                override fun onIsPlayingChanged(playing: Boolean) {
                    isPlaying = playing
                }

                override fun onPlayerError(error: PlaybackException) {
                    // PlaybackException.message may be null, in which case no error text is shown.
                    playbackError = error.message
                }
            }
            player.addListener(listener)
            lifecycle.addObserver(lifecycleObserver)
            // The observer and listener are detached before release, so no callback reaches a
            // released player.
            onDispose {
                lifecycle.removeObserver(lifecycleObserver)
                player.removeListener(listener)
                player.release()
            }
        }

        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The factory runs once per AndroidView. keepScreenOn follows the playing state
            // through a second listener attached here.
            AndroidView(
                factory = { ctx ->
                    (LayoutInflater.from(ctx).inflate(R.layout.heon_video_surface, null) as PlayerView)
                        .apply {
                            this.player = player
                            setEnableComposeSurfaceSyncWorkaround(true)
                            setShowPreviousButton(false)
                            setShowNextButton(false)
                            setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
                            setControllerShowTimeoutMs(4_000)
                            player.addListener(object : Player.Listener {
                                override fun onIsPlayingChanged(playing: Boolean) {
                                    keepScreenOn = playing
                                }
                            })
                        }
                },
                onRelease = { it.player = null },
                modifier = Modifier.fillMaxSize(),
            )

            // Поверх PlayerView — полоса заголовка и текст ошибки воспроизведения.
            ViewerTopBar(title = "Видео", onBack = onDismiss)
            val errorText = playbackError
            if (errorText != null) Text(errorText, modifier = Modifier.align(Alignment.Center).padding(24.dp), color = Color.White)

            // Нижняя панель: seek-полоса, play/pause, время и переключатель звука.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.65f))
                    .navigationBarsPadding()
                    .padding(12.dp),
            ) {
                // The slider works in fractions from 0 to 1. For example, 30 000 ms of 120 000 ms
                // shows 0.25, and dragging to 0.5 seeks to 60 000 ms. Every value change seeks at
                // once.
                Slider(
                    value = if (duration > 0L) position.toFloat() / duration.toFloat() else 0f,
                    onValueChange = { player.seekTo((it * duration).toLong()) },
                    enabled = duration > 0L,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = {
                        if (player.isPlaying) player.pause()
                        else {
                            // Once playback has ended, play restarts from the beginning instead of
                            // doing nothing.
                            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
                            player.play()
                        }
                    }) {
                        Icon(
                            if (isPlaying) XionIcons.pause else XionIcons.playArrow,
                            contentDescription = if (isPlaying) "Пауза" else "Воспроизвести",
                            tint = Color.White,
                        )
                    }
                    Text(
                        text = "${clipTime(position)} / ${clipTime(duration)}",
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                    )
                    // Toggling only flips the state. The volume effect keyed on volumeOn then
                    // applies it to the player.
                    IconButton(onClick = { volumeOn = !volumeOn }) {
                        Icon(
                            if (volumeOn) XionIcons.volumeUp else XionIcons.volumeOff,
                            contentDescription = if (volumeOn) "Выключить звук видео" else "Включить звук видео",
                            tint = Color.White,
                        )
                    }
                }
            }
        }
    }
}
