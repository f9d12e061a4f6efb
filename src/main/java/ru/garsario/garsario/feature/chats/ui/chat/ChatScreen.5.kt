package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.TextButton

// Row content of the ongoing group call banner: the whole row and the button both join the call.
@Composable
private fun OngoingCallBannerContent(onJoin: () -> Unit, isVideo: Boolean, scheme: ColorScheme) {
    // onClickLabel names the click action for accessibility services; the row and the TextButton
    // both call onJoin, so either target joins.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClickLabel = "\u041f\u0440\u0438\u0441\u043e\u0435\u0434\u0438\u043d\u0438\u0442\u044c\u0441\u044f \u043a \u0437\u0432\u043e\u043d\u043a\u0443",
                onClick = onJoin
            )
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null content description makes the icon decorative, so screen readers skip it and rely
        // on the adjacent text.
        Icon(
            if (isVideo) XionIcons.Videocam else XionIcons.Call,
            null,
            Modifier.size(22.dp)
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) takes the width left after the icon, spacer and button, so a long title wraps
        // instead of pushing the button off the row.
        Text(
            "\u0418\u0434\u0451\u0442 \u0433\u0440\u0443\u043f\u043f\u043e\u0432\u043e\u0439 \u0437\u0432\u043e\u043d\u043e\u043a",
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
        TextButton(onClick = onJoin) {
            Text(
                "\u041f\u0440\u0438\u0441\u043e\u0435\u0434\u0438\u043d\u0438\u0442\u044c\u0441\u044f",
                color = scheme.onPrimary,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

@Composable
private fun SeekingBanner() {
    val colorScheme = MaterialTheme.colorScheme
    // compositeOver flattens the 10% primary tint onto surface into an opaque color, so the same
    // exact color is painted and passed to toneWithContrast.
    val background = colorScheme.primary.copy(alpha = 0.1f).compositeOver(colorScheme.surface)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text(
            "\u0418\u0449\u0435\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435\u2026",
            color = ChatColors.toneWithContrast(colorScheme.primary, background),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * Shows one hint per role and chat kind, tinted like SeekingBanner.
 */
@Composable
private fun ModerationHint(info: ChatInfo, isAdmin: Boolean) {
    val colorScheme = MaterialTheme.colorScheme
    // Order matters: isAdmin wins even in events or voting chats, and a chat flagged as both
    // events and voting gets the events text.
    val text = when {
        isAdmin -> "\u041f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u043e\u0432. \u0423\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0439\u0442\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435, \u0447\u0442\u043e\u0431\u044b \u043e\u043f\u0443\u0431\u043b\u0438\u043a\u043e\u0432\u0430\u0442\u044c."
        info.isEventsChat -> "\u041f\u0440\u0435\u0434\u043b\u043e\u0436\u0438\u0442\u0435 \u043c\u0435\u0440\u043e\u043f\u0440\u0438\u044f\u0442\u0438\u0435 \u2014 \u0432\u0430\u0448\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0443\u0432\u0438\u0434\u044f\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u044b."
        info.isVotingChat -> "\u041f\u0440\u0435\u0434\u043b\u043e\u0436\u0438\u0442\u0435 \u0432\u043e\u043f\u0440\u043e\u0441 \u0434\u043b\u044f \u0433\u043e\u043b\u043e\u0441\u043e\u0432\u0430\u043d\u0438\u044f \u2014 \u0443\u0432\u0438\u0434\u044f\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u044b."
        else -> "\u041f\u0440\u0435\u0434\u043b\u043e\u0436\u0438\u0442\u0435 \u043e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435 \u2014 \u0432\u0430\u0448\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0443\u0432\u0438\u0434\u044f\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u044b."
    }
    // Same flattening as SeekingBanner, with a lighter 8% tint, so the contrast tone is computed
    // against the color actually drawn.
    val background = colorScheme.primary.copy(alpha = 0.08f).compositeOver(colorScheme.surface)
    val style = MaterialTheme.typography.bodyMedium
    val color = ChatColors.toneWithContrast(colorScheme.primary, background)
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = color,
        style = style
    )
}
