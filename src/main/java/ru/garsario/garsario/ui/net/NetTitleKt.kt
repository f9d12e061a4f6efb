/*
 * Turns the ambient network status into a title: while it is Online the caller's own title shows,
 * otherwise a one-line status message with a leading icon. NetAwareTitle reads LocalNetStatus,
 * maps it to a nullable string through netTitleText and crossfades between the normal slot and
 * NetStatusLine whenever that string changes. NetStatusLine picks its icon by comparing the
 * message text with the texts of known statuses, so it needs only the string. Anything other than
 * the Online default needs a provider of LocalNetStatus higher in the tree.
 */
package ru.garsario.garsario.ui.net

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.net.NetStatus
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * Being a static local, a new provided value recomposes the whole subtree under the provider
 * rather than only the readers.
 */
val LocalNetStatus: ProvidableCompositionLocal<NetStatus> = staticCompositionLocalOf<NetStatus> { NetStatus.Online }

/**
 * Null is the signal for the caller's normal title; every other status yields its own text.
 */
fun netTitleText(status: NetStatus): String? = when (status) {
    NetStatus.Online -> null
    else -> status.text
}

@Composable
fun rememberDebouncedNetStatus(raw: NetStatus): NetStatus = raw

@Composable
fun NetAwareTitle(
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleLarge,
    iconSize: Dp = 20.dp,
    normal: @Composable () -> Unit,
) {
    val status = LocalNetStatus.current
    val s: String? = netTitleText(status = status)

    // Keyed on the text, not the status, so two statuses with identical text switch without any
    // animation.
    AnimatedContent(
        targetState = s,
        modifier = modifier,
        transitionSpec = remember {
            {
                // The fade-in and fade-out run together, each over 200 ms.
                fadeIn(tween(durationMillis = 200)) togetherWith fadeOut(tween(durationMillis = 200))
            }
        },
        label = "NetAwareTitle",
    ) { targetState: String? ->
        if (targetState == null) {
            normal()
        } else {
            NetStatusLine(text = targetState, style = style, iconSize = iconSize)
        }
    }
}

@Composable
fun NetStatusLine(
    text: String,
    style: TextStyle = MaterialTheme.typography.labelLarge,
    iconSize: Dp = 14.dp,
    modifier: Modifier = Modifier,
) {
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    // A polite live region lets screen readers announce a changed message without interrupting
    // current speech.
    val semanticModifier = modifier.semantics(properties = { liveRegion = LiveRegionMode.Polite })
    Row(
        modifier = semanticModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is chosen by text, so if two statuses share a text, the first matching branch
        // wins; any other text gets a spinner.
        if (text == netTitleText(status = NetStatus.NoInternet)) {
            Icon(
                imageVector = XionIcons.WifiOff,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = onSurfaceVariant,
            )
        } else if (text == netTitleText(status = NetStatus.NoServer) || text == netTitleText(status = NetStatus.ServiceUnavailable)) {
            Icon(
                imageVector = XionIcons.CloudOff,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = onSurfaceVariant,
            )
        } else {
            // Scaled to 85 percent, so the default 14 dp gives a spinner of about 11.9 dp.
            CircularProgressIndicator(
                modifier = Modifier.size(iconSize * 0.85f),
                color = onSurfaceVariant,
                strokeWidth = 2.dp,
            )
        }
        Spacer(Modifier.width(8.dp))
        // When the text overflows its single line it scrolls at 30 dp per second, starting after
        // 1.5 s and pausing 3 s between passes, with no end.
        Text(
            text = text,
            modifier = Modifier.basicMarquee(
                iterations = Int.MAX_VALUE,
                repeatDelayMillis = 3000,
                initialDelayMillis = 1500,
                velocity = 30.dp,
            ),
            color = onSurfaceVariant,
            maxLines = 1,
            style = style,
        )
    }
}

const val NET_TITLE_DELAY_MS = 0L
