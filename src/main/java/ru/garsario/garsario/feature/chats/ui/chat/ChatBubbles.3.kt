package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.common.LocalVoiceListenedColor
import ru.garsario.garsario.feature.chats.ui.media.view.MEDIA_WIDTH
import ru.garsario.garsario.feature.chats.ui.media.youtube.YouTubeCards113
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.wallpaper.AutumnScene

/**
 * Draws one message bubble. Modifier order matters: width caps come first, then the wallpaper
 * shadow and border, then clip and background, then click handling, then tail room, then inner
 * padding.
 */
@Suppress("LongMethod")
@Composable
private fun Bubble(
    message: ChatMessage, mine: Boolean, shape: BubbleShape, bubbleColor: Color, contentColor: Color,
    metaColor: Color, hasMedia: Boolean, hasPhoto: Boolean, hasText: Boolean, bare: Boolean,
    colors: BubbleColors, isFailed: Boolean, errorText: String?, interactive: Boolean, actions: BubbleActions,
    youtubeIds: List<String>, cardsNetworkAllowed: Boolean, visibleText: String,
    row: ChatRow.Message, showSenderName: Boolean, myUserId: String?,
    bubbleMaxWidth: Dp, bubbleBg: AutumnScene?, fillWidth: Boolean,
    modifier: Modifier = Modifier, textInset: Modifier = Modifier,
) {
    CompositionLocalProvider(LocalContentColor provides contentColor) {
        // Media bubbles may grow up to the media width plus the inset and the tail.
        val widthMod = modifier
            .widthIn(max = bubbleMaxWidth).then(
                if (hasMedia) {
                    // The 6.dp is the 3.dp media inset on each side. A media bubble may be at most
                    // MEDIA_WIDTH + 6.dp + TAIL_WIDTH wide, and never wider than bubbleMaxWidth.
                    Modifier.widthIn(max = MEDIA_WIDTH + 6.dp + TAIL_WIDTH)
                } else Modifier,
            )
            .then(
                if (bubbleBg != null && !bare) {
                    // Shadow and border come before clip, so they are drawn around the shape
                    // instead of being cut off. The remember keys keep the same position callback
                    // across recompositions until the scene or the message changes. The callback
                    // rewrites the root bounds under message.id on every placement.
                    Modifier
                        // The wallpaper scene keeps the bubble's bounds by message id.
                        .onGloballyPositioned(remember(bubbleBg, message) {
                            { coordinates: LayoutCoordinates ->
                                bubbleBg.anchors[message.id] = coordinates.boundsInRoot()
                            }
                        })
                        .shadow(5.dp, shape, clip = false)
                        .border(1.dp, contentColor.copy(alpha = .24f), shape)
                } else Modifier
            )
        // Clip comes before background so the fill follows the shape. Because the tail padding
        // comes later, the tail area is still filled and still reacts to taps.
        val bubble = widthMod
            .then(
                if (!bare) {
                    Modifier
                        .clip(shape)
                        .background(bubbleColor)
                        .then(
                            if (mine)
                                Modifier
                            else Modifier
                                .border(1.dp, colors.otherBorder, shape)
                        )
                } else Modifier
            )
            .then(
                // Tap on a failed message = retry or remove, long press = actions.
                if (interactive) {
                    // Only a failed message gets a tap label, because the tap handler below does
                    // nothing unless isFailed.
                    val retryLabel = if (isFailed) "Повторить или убрать" else null
                    Modifier
                        .combinedClickable(
                            onClickLabel = retryLabel,
                            onLongClickLabel = "Действия с сообщением",
                            onClick = remember(isFailed, actions, message) {
                                { if (isFailed) actions.onTap(message) }
                            },
                            onLongClick = remember(actions, message) { { actions.onLongPress(message) } },
                        )
                        // Accessibility: give the screen reader an explicit action to open the menu.
                        .then(
                            if (isFailed) Modifier else Modifier.semantics {
                                // Returning true reports the action as handled. Failed messages
                                // skip this because their tap action already exists for retry.
                                onClick("Действия с сообщением") {
                                    actions.onLongPress(message); true
                                }
                            }
                        )
                } else Modifier
            )
            // Room for the tail on the sender's side.
            .padding(
                start = if (mine) 0.dp else TAIL_WIDTH,
                end = if (mine) TAIL_WIDTH else 0.dp,
            )
            .then(
                if (youtubeIds.isNotEmpty()) {
                    // YouTube cards force the full bubbleMaxWidth. fillWidth instead sizes the
                    // bubble to its widest child through IntrinsicSize.Max, which lets
                    // fillMaxWidth children stretch only that far.
                    Modifier.width(bubbleMaxWidth)
                } else if (fillWidth) {
                    Modifier.width(IntrinsicSize.Max)
                } else Modifier
            )
            .then(
                if (hasMedia) {
                    // Media gets a thin 3.dp frame, and the text inside gets its own room from
                    // textInset. Plain text gets 10.dp by 6.dp.
                    Modifier.padding(3.dp)
                } else {
                    Modifier.padding(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 6.dp)
                }
            )

        Column(
            bubble,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The error line shows only when the message failed and an error text is present.
            if (isFailed && errorText != null) {
                Text(
                    errorText,
                    textInset.padding(bottom = 4.dp),
                    color = colors.failed,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Both tap and long press on the name open the author card. A long press there
            // therefore does not open the message actions.
            if (showSenderName) {
                Text(
                    message.senderName, textInset
                        .padding(top = if (hasMedia) 3.dp else 0.dp, bottom = 2.dp)
                        // Touching the name opens the person's card.
                        .then(
                            if (interactive) Modifier.combinedClickable(
                                onClickLabel = "Открыть карточку человека",
                                onClick = remember(actions, message) { { actions.onAuthor(message) } },
                                onLongClick = remember(actions, message) { { actions.onAuthor(message) } },
                            ) else Modifier
                        ),
                    color = colors.otherAccent,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // Forwarded message mark.
            if (!message.forwardedFrom.isNullOrEmpty()) {
                // The 3.dp top gap under media is added only when no sender name is shown, because
                // the name already adds it.
                Row(
                    textInset
                        .padding(top = if (hasMedia && !showSenderName) 3.dp else 0.dp, bottom = 2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        XionIcons.Forward,
                        null,
                        Modifier.size(14.dp),
                        metaColor,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "Переслано от ${message.forwardedFrom}",
                        color = metaColor,
                        style = MaterialTheme.typography.labelMedium,
                        fontStyle = FontStyle.Italic,
                    )
                }
            }
            // Quote of the message being replied to.
            if (message.replyToId != null) {
                // Under media the quote gets 3.dp of space below it so it does not touch the
                // content that follows.
                Box(
                    if (hasMedia) Modifier.padding(bottom = 3.dp) else Modifier,
                    contentAlignment = Alignment.TopStart,
                ) {
                    Quote(
                        message,
                        contentColor,
                        if (mine) colors.mineAccent else colors.otherAccent,
                        interactive,
                        actions,
                        cardsNetworkAllowed,
                    )
                }
            }
            if (message.attachments.isNotEmpty()) {
                // Played voice messages are marked with the read colour that matches the bubble
                // side.
                CompositionLocalProvider(
                    LocalVoiceListenedColor provides (if (mine) colors.read else colors.otherRead)
                ) {
                    BubbleAttachmentsContent(hasPhoto, hasText, message, mine, bare, row, metaColor, colors)
                }
            }
            // Emoji-only text without attachments is shown large.
            if (hasText && message.attachments.isEmpty() && EmojiOnly.test(visibleText)) {
                // Dp.toSp divides by the font scale, so emoji stay 48.dp tall with 56.dp lines
                // whatever the user's text size setting.
                val ed = LocalDensity.current
                Text(
                    visibleText,
                    fontSize = with(ed) { 48f.dp.toSp() },
                    lineHeight = with(ed) { 56f.dp.toSp() },
                )
                // The footer sits on its own line at the end, below the large emoji.
                Footer(row, metaColor, colors, Modifier.align(Alignment.End))
            } else if (hasText && youtubeIds.isNotEmpty()) {
                Column(
                    textInset,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    MessageText(
                        visibleText,
                        contentColor,
                        if (mine) colors.mineText else colors.otherAccent,
                        interactive,
                    )
                    // Subtracting 20.dp matches the 10.dp start and end padding of a text bubble.
                    // Cards load from the network only when the bubble is interactive and cards
                    // are allowed.
                    YouTubeCards113(
                        youtubeIds, message.id,
                        bubbleMaxWidth - 20.dp,
                        interactive && cardsNetworkAllowed,
                    )
                    Footer(row, metaColor, colors, Modifier.align(Alignment.End))
                }
            } else if (hasText) TextWithMeta(
                { onLayout ->
                    MessageText(
                        visibleText,
                        contentColor,
                        if (mine) colors.mineText else colors.otherAccent,
                        interactive,
                        onLayout,
                    )
                },
                // The footer shares the last text line when it fits.
                { Footer(row, metaColor, colors) },
                (if (fillWidth) Modifier.fillMaxWidth() else Modifier).then(textInset)
                    .padding(
                        top = if (message.attachments.isNotEmpty()) 5.dp else 0.dp,
                        bottom = if (hasMedia) 4.dp else 0.dp,
                    ),
            )
            else if (hasPhoto && !hasText) {
                // no separate footer for a photo without text
            } else Footer(row, metaColor, colors, Modifier
                .align(Alignment.End).then(textInset)
                .padding(top = 2.dp),
            )
            // Under media, reactions get 4.dp of space below them so they clear the bubble edge.
            if (message.reactions.isNotEmpty()) {
                Box(
                    textInset.padding(bottom = if (hasMedia) 4.dp else 0.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Reactions(
                        message,
                        mine, myUserId, contentColor,
                        if (mine) colors.mineAccent else colors.otherAccent,
                        interactive, actions,
                    )
                }
            }
        }
    }
}
