/*
 * Hosts the app's Compose UI and turns incoming intents into navigation requests: push taps go to
 * pushTaps, and VIEW links go through channelLink, which picks a comments or channel route. Both
 * run on a fresh create and on every onNewIntent, but not when the activity is recreated. A lazily
 * built ScreenShareTouchOverlay follows shareTouches: the resumed-only collector shows or hides
 * it, and the touch, pause and focus callbacks feed, hide or clear it. Each resume relaunches the
 * installation report, asks the socket to reconnect and refreshes the theme.
 */
package ru.garsario.garsario

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.XionRoot
import ru.garsario.garsario.app.nav.ChannelRoute
import ru.garsario.garsario.app.nav.CommentsRoute
import ru.garsario.garsario.app.nav.NavRequests
import ru.garsario.garsario.core.calls.ScreenShareTouchOverlay
import ru.garsario.garsario.core.calls.ScreenShareTouches
import ru.garsario.garsario.core.calls.LocalScreenShareTouches
import ru.garsario.garsario.core.push.PushTaps
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.core.update.InstallationReporter077
import ru.garsario.garsario.feature.channels.ChannelLinks
import ru.garsario.garsario.ui.brand.HeonBadge

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var socket: SocketService
    @Inject lateinit var installation: InstallationReporter077
    @Inject lateinit var pushTaps: PushTaps
    @Inject lateinit var themes: ThemeController
    @Inject lateinit var navRequests: NavRequests
    @Inject internal lateinit var shareTouches: ScreenShareTouches
    /**
     * Created on the first enabled emission and reused after that; until then the hide, clear and
     * onTouch calls elsewhere do nothing.
     */
    private var touchOverlay: ScreenShareTouchOverlay? = null
    /** Ссылка на обсуждение поста открывает комментарии, ссылка на канал — сам канал. */
    private fun channelLink(intent: Intent) {
        // Only VIEW intents are treated as links here; other intents are left to pushTaps.
        if (intent.action != Intent.ACTION_VIEW) return
        val post = ChannelLinks.discussion(intent.dataString.orEmpty())
        if (post != null) {
            // A discussion link opens the post's thread: a comment id in the link highlights that
            // comment, a link without one highlights the post.
            navRequests.open(CommentsRoute(post.first, highlightCommentId = post.second, highlightPost = post.second == null))
            return
        }
        // The discussion form is tried first. If neither parser returns a value, the intent is
        // ignored.
        val ch = ChannelLinks.channelId(intent.dataString.orEmpty()) ?: return
        navRequests.open(ChannelRoute(ch))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // edge-to-edge до super.onCreate; стиль системных баров под тему
        // приложения пересчитывается в setContent.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Тап по пуш-уведомлению и диплинк; при пересоздании не повторяются.
        if (savedInstanceState == null) pushTaps.handle(intent)
        if (savedInstanceState == null) channelLink(intent)
        // Оверлей касаний показывается, пока включена трансляция касаний.
        lifecycleScope.launch {
            // Collection stops when the activity leaves RESUMED and starts again on the next
            // resume, so the overlay is driven by the flow only while the activity is in front.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                shareTouches.enabled.collect { on ->
                    if (on) {
                        (touchOverlay ?: ScreenShareTouchOverlay(window.decorView).also { touchOverlay = it }).show()
                    } else {
                        touchOverlay?.hide()
                    }
                }
            }
        }
        setContent {
            val palette by themes.palette.collectAsStateWithLifecycle()
            // Иконки статусбара/навбара следуют теме приложения (palette), а не системной.
            val dark = palette.isDark
            LaunchedEffect(dark) {
                // Reads the same isDark value that keys the effect, so the bar style is reapplied
                // only when light and dark actually flip.
                val style = if (palette.isDark) {
                    SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                } else {
                    SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
                }
                enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
            }
            androidx.compose.foundation.layout.Box(
                Modifier.fillMaxSize(),
            ) {
                CompositionLocalProvider(
                    LocalScreenShareTouches provides shareTouches,
                ) {
                    XionRoot()
                }
                // Declared after XionRoot inside the Box, so the badge draws above the whole app
                // UI at the top center.
                HeonBadge(Modifier.align(Alignment.TopCenter))
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest one. Unlike onCreate,
        // the intent is handled unconditionally because a new intent is never a replay.
        setIntent(intent)
        pushTaps.handle(intent)
        channelLink(intent)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Checks enabledNow on every touch rather than waiting for the collector, so the overlay
        // hides as soon as sharing is off. The event always reaches super; the overlay only
        // observes it.
        if (shareTouches.enabledNow()) touchOverlay?.onTouch(event) else touchOverlay?.hide()
        return super.dispatchTouchEvent(event)
    }

    override fun onPause() {
        // Hidden here because the RESUMED collector stops when the activity leaves RESUMED, so it
        // no longer reacts to the flow.
        touchOverlay?.hide()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus clears the overlay but leaves it shown.
        if (!hasFocus) touchOverlay?.clear()
    }

    override fun onResume() {
        super.onResume()
        // Отчёт об установке на каждом resume.
        lifecycleScope.launch { installation.refresh() }
        // Переподключить сокет, если соединение потеряно.
        socket.ensureConnected()
        themes.refresh()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Configuration changes delivered here rather than by recreation would otherwise leave the
        // palette stale until the next resume.
        themes.refresh()
    }
}
