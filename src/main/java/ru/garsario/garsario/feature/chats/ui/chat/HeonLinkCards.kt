/*
 * Splits a chat message's text into plain text and link cards, then draws those cards.
 * heonLinkContent keeps only https links to the app.example host that have no user info and no
 * explicit port. It makes one card per distinct URL and strips every kept link from the text.
 * HeonLinkCards then renders each card as a surface that opens its URL when tapped. A card's
 * channelId, from ChannelLinks, picks between the channel and the generic wording and icon.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import java.net.URI

import ru.garsario.garsario.feature.channels.ChannelLinks
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.Surface

internal fun heonLinkContent(text: String): HeonLinkContent {
    val links = ChatLinks.find(text)
        .filter { match ->
            runCatching {
                val uri = URI(match.url)
                uri.scheme.equals("https", true) &&
                    uri.host.equals("app.example", true) &&
                    uri.rawUserInfo == null &&
                    uri.port == -1
            }.getOrDefault(false)
        }
    // distinctBy keeps the first match of each URL, so a link pasted twice yields one card. The
    // full links list, repeats included, is still used for removal below.
    val matches = links.distinctBy { it.url }

    val cards = matches.map { match ->
        val channelId = ChannelLinks.channelId(match.url)
        val prefix = text.substring(0, match.start).trim()
        val label = prefix.lineSequence().lastOrNull().orEmpty()
        HeonLinkCard(
            url = match.url,
            channelId = channelId,
            // Only channel links take their title from the line before the link.
            title = if (channelId == null) {
                "Ссылка HEON"
            } else {
                // The label is rejected when it is blank, longer than 100 characters, or itself
                // holds a link, such as an earlier URL on the preceding line.
                label.takeIf { it.isNotBlank() && it.length <= 100 && ChatLinks.find(it).isEmpty() }
                    ?: "Канал HEON"
            },
        )
    }

    val withoutLinks = buildString {
        append(text)
        // Matches are removed from the last one backwards, so each deletion only shifts text after
        // it. The start and end offsets of earlier matches in text order stay valid.
        for (match in links.asReversed()) replace(match.start, match.end, "")
    }.trim()

    return HeonLinkContent(
        text = withoutLinks,
        cards = cards,
    )
}

@Composable
internal fun HeonLinkCards(
    cards: List<HeonLinkCard>,
    interactive: Boolean = true,
) {
    // Read once per composition and captured by every card's click handler.
    val uriHandler = LocalUriHandler.current
    val scheme = MaterialTheme.colorScheme
    // Draws one Surface per card, in list order. interactive is passed as enabled. Any exception
    // from openUri is swallowed, so tapping a URL that cannot be opened does nothing.
    cards.forEach { card ->
        Surface(
            enabled = interactive,
            onClick = { runCatching { uriHandler.openUri(card.url) } },
            shape = RoundedCornerShape(14.dp),
            color = scheme.surface.copy(alpha = 0.9f),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        ) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .background(scheme.primaryContainer, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            if (card.channelId == null) XionIcons.link else XionIcons.newspaper,
                            contentDescription = null,
                            tint = scheme.onPrimaryContainer,
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the title and subtitle the width left after the 42 dp icon
                    // and the spacer.
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = card.title,
                            style = MaterialTheme.typography.titleSmall,
                            color = scheme.onSurface,
                        )
                        Text(
                            text = if (card.channelId == null) "HEON" else "Канал · HEON",
                            style = MaterialTheme.typography.labelSmall,
                            color = scheme.onSurfaceVariant,
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // SpaceBetween pushes the action text to the start and the arrow to the end of
                // this full-width strip.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(scheme.primaryContainer, RoundedCornerShape(10.dp))
                        .padding(10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = if (card.channelId == null) "Открыть в HEON" else "Открыть канал",
                        style = MaterialTheme.typography.labelMedium,
                        color = scheme.onPrimaryContainer,
                    )
                    Icon(
                        XionIcons.arrowForward,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = scheme.onPrimaryContainer,
                    )
                }
            }
        }
    }
}
