/*
 * Decides when to show a return-to-call banner and draws it above the app's content.
 * `returnCallBannerModel` turns `CallEngineState` plus the current time into display values.
 * `ReturnToCallBar` draws that model and refreshes the time every second. `CallBannerShell` either
 * hands off to the floating shell, or stacks the status-bar handling, the banner and the rounded
 * content box in one column, so the banner's inset padding and the content's inset consumption
 * must use the same `topInsets`.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import ru.garsario.garsario.feature.chats.ui.media.common.findActivity
import java.time.Instant
import kotlinx.coroutines.delay
import ru.garsario.garsario.core.calls.CallSummary
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.Surface

/**
 * True only when a call is active, its screen is closed and it has a room id; the inline shell and
 * the banner model repeat this same three-part test on `CallEngineState`.
 */
fun showReturnToCall(s: CallSummary): Boolean =
    s.active && !s.screenOpen && s.roomId != null

internal fun returnCallBannerModel(
    s: CallEngineState,
    now: Instant
): ReturnCallBannerModel {
    // Counts as held if either side put the call on hold.
    val held = s.onHold || s.heldByPeer
    // Mute stays enabled when only the peer holds the call; it is disabled by a local hold or a
    // busy waiting action. A title of "  " trims to empty, `takeIf` gives null, and the fallback
    // literal is used. A held call skips the computed status line entirely.
    return ReturnCallBannerModel(
        visible = s.active && !s.screenOpen && s.roomId != null,
        held = held,
        muted = s.muted,
        muteEnabled = !s.onHold && !s.waitingActionBusy,
        title = s.roomTitle?.trim()?.takeIf(String::isNotEmpty) ?: "Звонок",
        status = if (held) "На удержании" else CallTexts.statusLine(s, now).text
    )
}

/**
 * Wraps `content`. It either delegates to the floating shell or lays out the inline banner on top,
 * with the content below it.
 */
@Composable
fun CallBannerShell(
    state: CallEngineState,
    onMute: () -> Unit,
    onOpen: () -> Unit,
    onHangUp: () -> Unit,
    modifier: Modifier = Modifier,
    floating: Boolean = false,
    onHold: () -> Unit = {},
    onAudio: () -> Unit = {},
    topInsets: WindowInsets = WindowInsets.statusBars
        .union(WindowInsets.displayCutout)
        .only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
    content: @Composable BoxScope.() -> Unit
) {
    // Returns early, so none of the inline colors, insets handling or clipping below applies in
    // floating mode.
    if (floating) {
        FloatingCallShell(
            state = state,
            onMute = onMute,
            onHold = onHold,
            onAudio = onAudio,
            onOpen = onOpen,
            onHangUp = onHangUp,
            modifier = modifier,
            content = content
        )
        return
    }
    val showCallChrome = state.active && !state.screenOpen && state.roomId != null
    // The colour painted behind the status bar and the content's rounded corners; with no banner
    // it matches the content background, so nothing shows.
    val systemBarColor = when {
        !showCallChrome -> MaterialTheme.colorScheme.background
        state.onHold || state.heldByPeer -> CallColors.returnButtonHold
        else -> CallColors.returnButton
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(systemBarColor)
    ) {
        if (showCallChrome) {
            // Placed here so the status-bar icon style changes only while the banner is composed
            // and is undone when it leaves.
            CallBannerStatusBar()
            // The banner pads itself by `topInsets`, so it sits below the status bar and cutout
            // while its colour fills the area behind them.
            ReturnToCallBar(
                state = state,
                onMute = onMute,
                onOpen = onOpen,
                onHangUp = onHangUp,
                modifier = Modifier.windowInsetsPadding(topInsets)
            )
        }
        // `weight(1f)` gives the content all height left after the optional banner.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .then(
                    if (showCallChrome) {
                        // The banner already handled the top inset, so consuming it stops content
                        // from padding for the status bar a second time. The clip exposes the call
                        // colour at the two top corners.
                        Modifier
                            .consumeWindowInsets(
                                topInsets.only(WindowInsetsSides.Top)
                            )
                            .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                    } else {
                        Modifier
                    }
                )
                .background(MaterialTheme.colorScheme.background)
                .testTag("call_app_content"),
            contentAlignment = Alignment.TopStart,
            content = content
        )
    }
}

/**
 * Side effect only, with no UI of its own. If no activity or window is found, the controller is
 * null and the effect does nothing.
 */
@Composable
private fun CallBannerStatusBar() {
    val view = LocalView.current
    DisposableEffect(view) {
        val activity = view.context.findActivity()
        val window = activity?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        // Null when there is no controller, in which case `onDispose` restores nothing.
        val previousLight = controller?.isAppearanceLightStatusBars
        // light status-bar icons while the banner is shown; restored on dispose
        controller?.isAppearanceLightStatusBars = false
        onDispose {
            previousLight?.let { controller?.isAppearanceLightStatusBars = it }
        }
    }
}

/**
 * Draws the banner row: a mute button, a clickable area that reopens the call, and a hang-up
 * button. It draws nothing when the model is not visible.
 */
@Composable
fun ReturnToCallBar(
    state: CallEngineState,
    onMute: () -> Unit,
    onOpen: () -> Unit,
    onHangUp: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Ticks once a second so the status text stays current. Keying on `talkStartedAt` restarts the
    // ticker, with a fresh `now`, whenever the talk start changes.
    val now by produceState(
        initialValue = java.time.Instant.now(),
        state.talkStartedAt
    ) {
        while (true) {
            delay(1_000)
            value = java.time.Instant.now()
        }
    }
    val model = returnCallBannerModel(state, now)
    // Checked after `produceState`, so the ticker keeps running even while the banner is hidden.
    if (!model.visible) return

    val background = if (model.held) CallColors.returnButtonHold else CallColors.returnButton
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("call_return_banner"),
        color = background,
        contentColor = Color.White
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 4.dp)
                .heightIn(min = 60.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onMute,
                modifier = Modifier.size(48.dp),
                enabled = model.muteEnabled
            ) {
                // The icon dims to 55% alpha when mute is disabled. Its description names the
                // action a tap will take, not the current state.
                Icon(
                    imageVector = if (model.muted) XionIcons.micOff else XionIcons.mic,
                    contentDescription = if (model.muted) {
                        "Включить микрофон"
                    } else {
                        "Выключить микрофон"
                    },
                    tint = Color.White.copy(alpha = if (model.muteEnabled) 1f else 0.55f)
                )
            }

            // Merging descendants makes the icon and both texts one accessible button. Its label
            // comes from the model, not from the visible texts.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 60.dp)
                    .clickable(
                        onClickLabel = "Вернуться к звонку",
                        role = Role.Button,
                        onClick = onOpen
                    )
                    .semantics(mergeDescendants = true) {
                        contentDescription = model.returnDescription
                    }
                    .testTag("call_return_open")
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Decorative, since the merged row already supplies the description.
                Icon(
                    if (model.held) XionIcons.pause else XionIcons.call,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp)
                )
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        model.title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        model.status,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = Color.White.copy(alpha = 0.9f),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Always enabled, unlike mute, so the call can be ended even while held or busy.
            IconButton(
                onClick = onHangUp,
                modifier = Modifier
                    .size(48.dp)
                    .background(CallColors.hangUp, CircleShape)
            ) {
                Icon(
                    XionIcons.callEnd,
                    contentDescription = "Завершить звонок",
                    tint = Color.White
                )
            }
        }
    }
}
