/*
 * Renders one card per YouTube video linked in a chat message, showing a preview (thumbnail,
 * title, author) or, when the card's key matches the shared active playback key, an embedded
 * WebView player. YouTubeCards113 builds a playback key from the user, message and video, and
 * loads preview data and a thumbnail image loader only for a signed-in user. It calls stop for
 * that key when the card stops being interactive, leaves composition or its lifecycle stops.
 * YouTubeWebPlayer113 builds a restricted WebView around player HTML from YouTubePlayerPolicy113,
 * learns readiness and error codes through a JavaScript bridge, and reports failures through
 * onError, which the card stores to fall back to the preview. Fullscreen video is moved into a
 * Dialog and always closed through closeFullScreen.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import android.annotation.SuppressLint
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.ImageLoader
import coil3.compose.AsyncImage
import dagger.hilt.android.EntryPointAccessors
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.chats.ui.media.common.rememberChatMedia
import ru.garsario.garsario.ui.motion.Surface

/**
 * Each video is keyed by videoId, so two entries with the same id in one message produce the same
 * playback key and become active together.
 */
@Composable
internal fun YouTubeCards113(
    videos: List<YouTubeVideo113>,
    messageKey: String,
    width: Dp,
    interactive: Boolean,
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    // The loader comes from the Hilt entry point once per application context, and remember keeps
    // it across recompositions.
    val loader = remember(applicationContext) {
        EntryPointAccessors.fromApplication(
            applicationContext,
            YouTubePreviewEntryPoint113::class.java,
        ).youtubePreview113()
    }
    val session = rememberChatMedia()
    val authState = session.auth().state.collectAsStateWithLifecycle()
    val activeKey by YouTubePlayback113.active.collectAsStateWithLifecycle()
    // Stays null unless the status is Authenticated, so every other auth state disables playback,
    // preview loading and the play tap.
    val currentUserId = authState.value
        .takeIf { state -> state.status == AuthStatus.Authenticated }
        ?.user
        ?.id
    // Starts empty, so thumbnails stay hidden until the effect below supplies a loader.
    val thumbnailLoader = remember(applicationContext) {
        mutableStateOf<ImageLoader?>(null)
    }
    // Reruns when the user changes; on sign-out it returns early without clearing, so an already
    // obtained loader stays in place.
    LaunchedEffect(loader, currentUserId) {
        if (currentUserId == null) return@LaunchedEffect
        thumbnailLoader.value = try {
            loader.thumbnailLoader(applicationContext)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val uriHandler = LocalUriHandler.current
    // Read separately so the preview effect also restarts when the status changes while the user
    // id stays the same.
    val authStatus = authState.value.status

    videos.forEach { video ->
        key(video.videoId) {
            // For user "u1", message "m7" and video "abc" this gives "u1:m7:abc"; while signed out
            // it starts with "null:", which can never be active because active also requires a
            // user id.
            val playbackKey = "$currentUserId:$messageKey:${video.videoId}"
            // Preview and error are reset whenever the video or the user changes, so one user's
            // data is not shown to another.
            val preview = remember(video.videoId, currentUserId) {
                mutableStateOf<YouTubePreview113?>(null)
            }
            val error = remember(video.videoId, currentUserId) {
                mutableStateOf<String?>(null)
            }
            // The card is active only if it is interactive, a user is signed in, and the shared
            // active key equals this card's own key.
            val active = interactive && currentUserId != null && activeKey == playbackKey
            // Keyed on playbackKey too, so a card made non-interactive calls stop under its
            // current key.
            LaunchedEffect(interactive, playbackKey) {
                if (!interactive) {
                    YouTubePlayback113.stop(playbackKey)
                }
            }
            // Loads only for a signed-in user; until a result arrives the fallback title is shown.
            LaunchedEffect(video.videoId, currentUserId, authStatus) {
                if (currentUserId != null) {
                    preview.value = loader.load(video)
                }
            }
            // Stop playback when the screen goes to the background.
            DisposableEffect(lifecycleOwner, playbackKey) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_STOP) {
                        YouTubePlayback113.stop(playbackKey)
                    }
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                // Leaving composition or changing the key also calls stop for this key, not only
                // the ON_STOP event.
                onDispose {
                    lifecycleOwner.lifecycle.removeObserver(observer)
                    YouTubePlayback113.stop(playbackKey)
                }
            }
            // Shorts get a tall 9:16 box and regular videos a 16:9 one: a Short at 300dp width
            // gives 533dp, clamped to 420dp; a regular video at 300dp gives 168.75dp, raised to
            // 200dp, and at 400dp gives 225dp.
            val playerHeight = if (video.isShort) {
                (width * 16f / 9f).coerceIn(200.dp, 420.dp)
            } else {
                (width * 9f / 16f).coerceAtLeast(200.dp)
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f)),
            ) {
                // Any error reported by the player sets error, which swaps this same card back to
                // the preview until the user taps play again.
                if (active && error.value == null && width >= 200.dp) {
                    YouTubeWebPlayer113(
                        videoId = video.videoId,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(playerHeight),
                    ) { diagnostic -> error.value = diagnostic }
                } else {
                    // Tapping clears the previous error before starting, so the player can be
                    // retried; the inner user check repeats the enabled condition.
                    Surface(
                        onClick = {
                            if (currentUserId != null) {
                                error.value = null
                                YouTubePlayback113.start(playbackKey)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = interactive && currentUserId != null,
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Box(
                            modifier = Modifier
                                .height(160.dp)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The thumbnail appears only when both a preview URL and an image
                            // loader exist; the play badge is drawn after it, so it sits on top.
                            preview.value?.thumbnailUrl?.let { url ->
                                thumbnailLoader.value?.let { imageLoader ->
                                    AsyncImage(
                                        model = url,
                                        contentDescription = null,
                                        imageLoader = imageLoader,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop,
                                    )
                                }
                            }
                            Surface(
                                shape = RoundedCornerShape(28.dp),
                                color = Color.Black.copy(alpha = 0.65f),
                            ) {
                                Text(
                                    text = "▶",
                                    modifier = Modifier.padding(16.dp),
                                    color = Color.White,
                                )
                            }
                        }
                    }
                }
                // Shown with a fallback title while no preview has loaded.
                Text(
                    text = preview.value?.title ?: "Видео YouTube",
                    modifier = Modifier.padding(10.dp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                )
                // A blank author is treated like a missing one and hides the line.
                preview.value?.author?.takeIf(String::isNotBlank)?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(horizontal = 10.dp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                error.value?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(10.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Covers the case where the card is active but too narrow for the player, so the
                // preview stays and this hint explains why.
                if (active && width < 200.dp) {
                    Text(
                        text = "Откройте YouTube: окно слишком узкое для плеера",
                        modifier = Modifier.padding(10.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The stop button appears whenever the card is active, including the narrow
                    // case with no player.
                    if (active) {
                        TextButton(
                            onClick = { YouTubePlayback113.stop(playbackKey) },
                        ) {
                            Text("Остановить видео")
                        }
                    }
                    TextButton(
                        enabled = interactive,
                        onClick = {
                            runCatching { uriHandler.openUri(video.canonicalUrl) }
                        },
                    ) {
                        Text("Открыть в YouTube")
                    }
                }
            }
        }
    }
}

/**
 * All remembered state is keyed on videoId, so a new video gets a new WebView, timeout, readiness
 * flag and fullscreen state.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@Composable
fun YouTubeWebPlayer113(
    videoId: String,
    modifier: Modifier,
    onError: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The WebView and its callbacks are built once, so they read onError through this holder to
    // always call the latest lambda.
    val currentOnError by rememberUpdatedState(onError)
    val fullscreenView = remember(videoId) {
        mutableStateOf<View?>(null)
    }
    val fullscreenCallback = remember(videoId) {
        mutableStateOf<WebChromeClient.CustomViewCallback?>(null)
    }
    // Set to false on ON_STOP and on dispose; every callback checks it so nothing is reported or
    // shown after teardown.
    val isAlive = remember(videoId) {
        AtomicBoolean(true)
    }
    val started = remember(videoId) {
        mutableStateOf(false)
    }
    // Report a timeout if the player has not signalled readiness within 15 seconds.
    LaunchedEffect(videoId) {
        // Reports a timeout only if the readiness flag is still false and the player is still
        // alive; leaving composition cancels the wait.
        delay(15_000L)
        if (!started.value && isAlive.get()) {
            currentOnError("YouTube не отвечает. Попробуйте позже или откройте ролик в YouTube")
        }
    }
    // The page starts loading as soon as the WebView is created here, before it is attached to the
    // layout.
    val webView = remember(context, videoId) {
        WebView(context).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // File and content access are off, mixed content is never allowed, playback needs a
            // user gesture, pop-up windows are off and third-party cookies are refused.
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.mediaPlaybackRequiresUserGesture = true
            settings.setSupportMultipleWindows(false)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            // The page reports player errors and readiness through this bridge; callbacks arrive off the main thread.
            addJavascriptInterface(
                YouTubeStatus113(
                    notify = { code ->
                        post {
                            if (isAlive.get()) {
                                // Codes for which errorLabel returns null are ignored and do not
                                // replace the player.
                                YouTubePlayerPolicy113.errorLabel(code)?.let { currentOnError(it) }
                            }
                        }
                    },
                    onReady = {
                        post {
                            if (isAlive.get()) {
                                started.value = true
                            }
                        }
                    },
                ),
                "HeonYouTubeStatus",
            )
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    // Subframe navigations always proceed; a main-frame navigation is cancelled
                    // (returning true) unless the policy allows its URL.
                    if (!request.isForMainFrame) return false
                    return !YouTubePlayerPolicy113.mainFrameAllowed(request.url.toString())
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    // Only main-frame load failures are reported; failing subresources are
                    // ignored.
                    if (request.isForMainFrame && isAlive.get()) {
                        currentOnError("Не удалось подключиться к YouTube")
                    }
                }

                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    response: WebResourceResponse,
                ) {
                    // Only main-frame responses with status 400 or higher are reported.
                    if (request.isForMainFrame && response.statusCode >= 400 && isAlive.get()) {
                        currentOnError("YouTube временно недоступен")
                    }
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onShowCustomView(
                    view: View?,
                    callback: CustomViewCallback?,
                ) {
                    // A second fullscreen request, a request after teardown, or a null view is
                    // refused by telling the callback at once that the view is hidden.
                    if (!isAlive.get() || fullscreenView.value != null || view == null) {
                        callback?.onCustomViewHidden()
                        return
                    }
                    fullscreenView.value = view
                    fullscreenCallback.value = callback
                }

                override fun onHideCustomView() {
                    // The page leaving fullscreen goes through the same cleanup as the dialog's
                    // own buttons.
                    closeFullScreen(fullscreenCallback, fullscreenView)
                }
            }
            val baseUrl = "https://${context.packageName}/"
            loadDataWithBaseURL(
                baseUrl,
                YouTubePlayerPolicy113.html(videoId, context.packageName),
                "text/html",
                "UTF-8",
                null,
            )
        }
    }
    // On ON_STOP the page is blanked and paused but the WebView is kept; nothing here reloads it
    // on a later start, and the card's own observer calls stop on the same event.
    DisposableEffect(webView, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                isAlive.set(false)
                closeFullScreen(fullscreenCallback, fullscreenView)
                webView.stopLoading()
                webView.loadUrl("about:blank")
                webView.onPause()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            isAlive.set(false)
            closeFullScreen(fullscreenCallback, fullscreenView)
            webView.stopLoading()
            // destroy runs last, after the observer is removed and loading is stopped.
            webView.destroy()
        }
    }
    // The factory returns the remembered instance, so recomposition reuses the same WebView rather
    // than creating one.
    AndroidView(
        factory = { webView },
        modifier = modifier,
    )
    // The dialog exists only while a fullscreen view is held; every way of dismissing it goes
    // through closeFullScreen.
    fullscreenView.value?.let { view ->
        Dialog(
            onDismissRequest = { closeFullScreen(fullscreenCallback, fullscreenView) },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
            ) {
                AndroidView(
                    factory = { view },
                    modifier = Modifier.fillMaxSize(),
                )
                TextButton(
                    onClick = { closeFullScreen(fullscreenCallback, fullscreenView) },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding(),
                ) {
                    Text("Выйти из полноэкранного режима")
                }
            }
        }
    }
}

/**
 * State is cleared before the callback is notified, so if that notification leads back into
 * onHideCustomView the nested call finds nothing left to close; a second call is therefore
 * harmless.
 */
private fun closeFullScreen(
    callback: MutableState<WebChromeClient.CustomViewCallback?>,
    view: MutableState<View?>,
) {
    val previousCallback = callback.value
    callback.value = null
    view.value = null
    previousCallback?.onCustomViewHidden()
}
