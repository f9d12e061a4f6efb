/*
 * Renders the full-screen incoming-call prompt: an optional wallpaper slot, the caller's avatar,
 * name and subtitle in a centred column, and two round buttons that call back to the host. The
 * screen keeps no state of its own; the caller decides what accepting or declining does. Each
 * button shares one interaction source between its press animation and its click handling. Two
 * previews render the screen under a light and a dark palette.
 */
package ru.garsario.garsario.feature.calls.incoming

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.XionTheme
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.pressMotion

/** Входящий звонок. Тексты фиксированы, палитра — [IncomingCallColors], не из [AppPalette]. */
@Composable
fun IncomingCallScreen(
    callerName: String,
    video: Boolean,
    avatarUrl: String?,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    modifier: Modifier = Modifier,
    callerId: String? = null,
    wallpaper: @Composable () -> Unit = {},
) {
    // The background colour fills the whole screen first, so it still shows when no wallpaper is
    // given.
    Box(
        modifier
            .fillMaxSize()
            .background(IncomingCallColors.background),
    ) {
        // The wallpaper is drawn before the column, so it sits behind all the content. The default
        // empty lambda leaves just the background colour.
        wallpaper()
        // Only the column is inset by safeDrawingPadding, so the background and wallpaper still
        // reach under the system bars.
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This weight and the 4f weight below share the free height 3:4, so the
            // avatar-to-subtitle block sits a little above centre. For example, 700dp of free
            // space gives 300dp above and 400dp below.
            Spacer(Modifier.weight(3f))
            // Для аватара primary подменяется на белый.
            MaterialTheme(colorScheme = MaterialTheme.colorScheme.copy(primary = Color.White)) {
                // The theme override wraps only this avatar, so the texts and buttons keep the
                // outer colour scheme.
                UserAvatar(
                    avatarUrl,
                    callerName,
                    null,
                    size = 116.dp,
                    background = IncomingCallColors.avatarBackground,
                    userId = callerId,
                )
            }
            Spacer(Modifier.height(26.dp))
            // Имя масштабируется вниз, а не режется, чтобы не вылезти за края у длинных имён.
            BasicText(
                text = callerName,
                style = MaterialTheme.typography.headlineMedium.copy(color = Color.White, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center),
                modifier = Modifier.padding(horizontal = 24.dp),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                autoSize =  TextAutoSize.StepBased(minFontSize = 9.sp, maxFontSize = MaterialTheme.typography.headlineMedium.fontSize)
            )
            Spacer(Modifier.height(10.dp))
            // The subtitle text depends only on the video flag.
            Text(
                text = IncomingCallTexts.subtitle(video),
                style = MaterialTheme.typography.bodyLarge,
                color = Color.White.copy(alpha = 0.7f),
                modifier = Modifier.padding(horizontal = 24.dp),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.weight(4f))
            // SpaceBetween pushes Decline to the left edge and Accept to the right edge, inside
            // the 48dp side insets. Top alignment keeps the two circles level even if the labels
            // wrap to different heights.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 48.dp, end = 48.dp, bottom = 56.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                CallActionButton(XionIcons.callEnd, IncomingCallColors.decline, "Отклонить", onDecline)
                CallActionButton(XionIcons.call, IncomingCallColors.accept, "Принять", onAccept)
            }
        }
    }
}

@Composable
private fun CallActionButton(icon: ImageVector, color: Color, label: String, onClick: () -> Unit) {
    // remember keeps the same source across recompositions, so a press that is still in progress
    // is not lost.
    val interaction = remember { MutableInteractionSource() }
    // The same source goes to pressMotion and clickable, so the presses that clickable emits drive
    // the press animation. clip comes before clickable, so the ripple stays inside the large
    // shape. padding comes after, so the 8dp margin is part of the touch area.
    Column(
        Modifier
            .pressMotion(interaction, enabled = true)
            .clip(MaterialTheme.shapes.large)
            .clickable(
                interactionSource = interaction,
                indication = ripple(color = Color.White),
                role = Role.Button,
                onClick = onClick,
            )
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(76.dp).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
            // The icon has no description; the label text below names the button.
            Icon(imageVector = icon, contentDescription = null, Modifier.size(34.dp), tint = Color.White)
        }
        Spacer(Modifier.height(12.dp))
        Text(label, color = Color.White, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * The light palette checks that the screen's fixed colours hold up on a light app theme.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun IncomingCallScreenPreview() {
    XionTheme(AppPalette.lightDefault) {
        IncomingCallScreen("Маша", false, null, {}, {}, callerId = "u1")
    }
}

/**
 * This preview uses the dark palette with video set to true, so it shows the video variant of the
 * subtitle.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun IncomingCallScreenVideoPreview() {
    XionTheme(AppPalette.darkDefault) {
        IncomingCallScreen("Маша", true, null, {}, {}, callerId = "u1")
    }
}
