package ru.garsario.garsario.ui.net

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.garsario.garsario.core.net.NetStatus
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * Fill colour of the offline pill; unchanged across themes.
 */
val OfflineBannerColor: Color = Color(0xFFB3261E)

/**
 * The status the banner should show, or null when it is hidden or the
 * network is online.
 */
fun offlineBannerStatus(status: NetStatus, hidden: Boolean): NetStatus? =
    if (!hidden && status != NetStatus.Online) status else null

/**
 * The wifi-off glyph for the no-internet case, the cloud-slash glyph
 * otherwise.
 */
fun offlineBannerIcon(status: NetStatus): ImageVector =
    if (status == NetStatus.NoInternet) XionIcons.WifiOff else XionIcons.CloudOff

/**
 * Duration of the enter/exit fade on state transitions.
 */
private const val FADE_MS = 220

/**
 * Top-of-screen status pill for the offline NetStatus cases, floating just
 * under the status bar.
 *
 *  - The pill fades in and out on status changes; nothing is shown while
 *    online or when [hidden] is set.
 *  - No dismiss button: the network state is the source of truth.
 *  - Polite live-region semantics: TalkBack announces the change without
 *    interrupting whatever the user is typing.
 */
@Composable
fun OfflineBanner(
    status: NetStatus,
    hidden: Boolean,
    modifier: Modifier = Modifier,
) {
    // Hidden and Online both become null here, so toggling hidden fades the pill out through the
    // same animation as going online, rather than removing it abruptly.
    val activeStatus = offlineBannerStatus(status, hidden)

    // Wrapper floats the pill below the status bar. Left/right padding
    // keeps the pill from sticking to the screen edges; top padding
    // (8.dp) gives room under the status bar. The pill is
    // horizontal-centered via this Box (Alignment.TopCenter).
    Box(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
            .padding(start = 16.dp, end = 16.dp, top = 8.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Single accessibility node for the banner: the children's semantics
        // are cleared and the live region announces the current status.
        Box(
            modifier = Modifier.clearAndSetSemantics {
                // The live region sits on a Box that stays composed whether or not a pill is
                // shown. A switch between two offline statuses therefore updates one description
                // instead of creating a new node.
                liveRegion = LiveRegionMode.Polite
                // While activeStatus is null, no description is set, so the node has nothing to
                // announce. The pill's own Text is never read separately, because the semantics
                // are cleared above.
                activeStatus?.let { contentDescription = it.text }
            },
            contentAlignment = Alignment.TopStart,
        ) {
            // Fade the pill in/out on state changes; a null state renders
            // nothing.
            AnimatedContent(
                targetState = activeStatus,
                transitionSpec = {
                    fadeIn(
                        animationSpec = tween(FADE_MS, easing = LinearEasing),
                        initialAlpha = 0f,
                    ) togetherWith fadeOut(
                        animationSpec = tween(FADE_MS, easing = LinearEasing),
                    ) using null
                },
                contentAlignment = Alignment.TopCenter,
                label = "OfflineBanner",
            ) { state ->
                if (state != null) OfflinePill(state)
            }
        }
    }
}

/**
 * Only reached with a non-null, non-Online status. The text shown here is the same status.text
 * used as the description above, so what is seen and what is spoken stay in step.
 */
@Composable
internal fun OfflinePill(status: NetStatus) {
    Surface(
        shape = CircleShape,
        color = OfflineBannerColor,
        contentColor = Color.White,
        shadowElevation = 6.dp,
    ) {
        // The 9dp vertical padding around a 17dp icon gives a pill at least 35dp tall. CircleShape
        // rounds its ends into full semicircles.
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = offlineBannerIcon(status),
                contentDescription = null, // text carries the meaning
                modifier = Modifier.size(17.dp),
                tint = Color.White,
            )
            Spacer(modifier = Modifier.width(9.dp))
            // TextAlign.Center only has a visible effect if a long status.text wraps onto several
            // lines.
            Text(
                text = status.text,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                color = Color.White,
                textAlign = TextAlign.Center,
            )
        }
    }
}
