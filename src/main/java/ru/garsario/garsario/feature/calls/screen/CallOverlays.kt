/*
 * Draws two overlays for the call screen: an animated network status banner and a card for a call
 * that comes in while another is active. NetBannerView hands each banner to AnimatedContent, keyed
 * by the banner's kind, and BannerBox draws the coloured row for it. WaitingCallCard holds no
 * state of its own: the caller passes the busy, adding and error flags. From these the card picks
 * its status line and decides which WaitingButton instances are enabled, and each tap goes back
 * out through the supplied callbacks.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.EaseIn
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.core.calls.engine.WaitingCall
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon

/**
 * All four tweens use this value, so enter and exit always last the same time, and changing it
 * changes both.
 */
private const val BANNER_MS = 250

/** Network status banner. Fade + vertical slide, 250 ms,
 *  EaseOut on enter and EaseIn on exit. */
@Composable
fun NetBannerView(banner: NetBanner?, modifier: Modifier = Modifier) {
    Box(modifier = modifier
        .fillMaxWidth()
        .clearAndSetSemantics {
            // clearAndSetSemantics drops the children's semantics, so a screen reader hears only
            // the banner text. The Polite live region announces changes without interrupting
            // current speech.
            liveRegion = LiveRegionMode.Polite
            // When banner is null no description is set, so the empty state is not announced.
            if (banner != null) contentDescription = banner.text
        }
    ) {
        // The key is the banner kind, so a new banner of the same kind only recomposes its text
        // with no transition, while appearing, disappearing or changing kind animates. The slide
        // offsets multiply before dividing in Int: a 60 px banner enters from -18 px and exits
        // toward -18 px, both above its slot. SizeTransform with clip = false lets the box resize
        // without cutting off the sliding content.
        AnimatedContent(
            targetState = banner,
            contentKey = { it?.kind },
            transitionSpec = {
                (fadeIn(tween(BANNER_MS, easing = EaseOut)) +
                    slideInVertically(tween(BANNER_MS, easing = EaseOut)) { -it * 3 / 10 })
                    .togetherWith(
                        fadeOut(tween(BANNER_MS, easing = EaseIn)) +
                            slideOutVertically(tween(BANNER_MS, easing = EaseIn)) { -it * 3 / 10 },
                    )
                    .using(SizeTransform(clip = false))
            },
            label = "net-banner",
        ) { shown ->
            when (shown) {
                is NetBanner -> BannerBox(shown.icon, if (shown.alarm) CallColors.bannerAlarm else CallColors.bannerOk, shown.text)
                // A zero-height Spacer gives the null state real content, so the outgoing banner
                // can fade and slide while the box shrinks to nothing.
                null -> Spacer(Modifier.height(0.dp))
            }
        }
    }
}

/**
 * Draws white icon and text on the given background. The text takes weight(1f), so a long message
 * wraps inside the row instead of overflowing it.
 */
@Composable
private fun BannerBox(icon: ImageVector, background: Color, text: String) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(background, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null description is harmless because the parent replaces all semantics with the
        // banner text.
        Icon(icon, null, Modifier.size(28.dp), tint = Color.White)
        androidx.compose.foundation.layout.Spacer(Modifier.width(10.dp))
        Text(
            text = text,
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
    }
}

/** Waiting call card: title, status text, answer-with-hold and add-to-call
 *  side by side, and a full-width decline below. */
@Composable
fun WaitingCallCard(
    waiting: WaitingCall,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    modifier: Modifier = Modifier,
    onAdd: () -> Unit = {},
    busy: Boolean = false,
    adding: Boolean = false,
    error: String? = null,
) {
    val shape = RoundedCornerShape(18.dp)
    // A non-null error always wins. Otherwise adding chooses the invitation-sent message over the
    // one explaining both options. For example, with error = null and adding = true, the
    // invitation text is shown.
    val status = error ?: if (adding) {
        "Приглашение отправлено. Ждём, когда звонящий войдёт в разговор."
    } else {
        "Можно ответить, оставив текущий разговор на удержании, или пригласить звонящего в этот разговор."
    }
    Column(
        modifier = modifier.fillMaxWidth()
            .background(CallColors.waitingCard, shape)
            .border(2.dp, Color.White.copy(alpha = 0.24f), shape)
            .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 14.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Merging the icon and title into one node in an Assertive live region makes the waiting
        // call's title be announced at once, interrupting other speech.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.semantics(mergeDescendants = true) {
                liveRegion = LiveRegionMode.Assertive
            },
        ) {
            Icon(XionIcons.phoneCallback, null, Modifier.size(28.dp), tint = CallColors.waitingIcon)
            androidx.compose.foundation.layout.Spacer(Modifier.width(10.dp))
            Text(
                text = CallTexts.waitingTitle(waiting),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
        Text(
            text = status,
            color = CallColors.textSecondary,
            style = MaterialTheme.typography.bodyLarge,
            fontSize = 16.sp,
        )
        androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
        // The two buttons share the row equally through weight(1f) with 12 dp between them.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            WaitingButton(
                label = "Ответить с удержанием",
                icon = XionIcons.call,
                color = CallColors.answer,
                onClick = onAccept,
                modifier = Modifier.weight(1f),
                enabled = !busy,
            )
            // Add stays disabled while an invite is pending. With busy = false and adding = true,
            // Answer and Decline still work but Add does not; busy = true disables all three
            // buttons.
            WaitingButton(
                label = "Добавить в разговор",
                icon = XionIcons.call,
                color = CallColors.answer,
                onClick = onAdd,
                modifier = Modifier.weight(1f),
                enabled = !busy && !adding,
            )
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
        WaitingButton(
            label = "Отклонить",
            icon = XionIcons.callEnd,
            color = CallColors.decline,
            onClick = onDecline,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        )
    }
}

@Composable
private fun WaitingButton(
    label: String,
    icon: ImageVector,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean = true,
) {
    // heightIn sets only a minimum, so a button grows taller when its label wraps in the
    // half-width slot instead of clipping the text.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 56.dp),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = color,
            contentColor = Color.White,
        ),
    ) {
        // The icon has no description because the label text beside it already names the action.
        Icon(icon, null, Modifier.size(22.dp))
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        Text(label, fontSize = 18.sp)
    }
}
