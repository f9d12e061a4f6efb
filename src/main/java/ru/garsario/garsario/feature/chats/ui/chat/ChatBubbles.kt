/*
 * Renders the chat feed's rows: each message row becomes either a call record card or a message
 * bubble, with swipe-to-reply and a selection overlay, and each day row becomes a centered pill
 * that can select whole days. MessageRowItem wraps the caller's BubbleActions so that taps and
 * long presses carry the row's floating anchor, then hands the row to bubbleContent, which chooses
 * CallRecord or Bubble. Bubble stacks the sender name, forward mark, quote, attachments, text and
 * reactions. It places the Footer (edit mark, time, delivery tick) inline with the text, below it,
 * or over a photo. Call records read their facts from the message's call JSON through callFacts,
 * and callRecordLook and callDurationShort turn those facts into a title, subtitle and icon.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.material3.ColorScheme
import ru.garsario.garsario.ui.wallpaper.LocalAutumnScene
import ru.garsario.garsario.feature.chats.ui.media.view.isStandaloneSticker116
import ru.garsario.garsario.feature.chats.ui.media.youtube.YouTubeVideo113
import ru.garsario.garsario.feature.chats.ui.media.youtube.YouTubeLinks113
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import ru.garsario.garsario.core.theme.readableOn
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.MessageAttachments
import ru.garsario.garsario.feature.chats.ui.media.common.LocalVoiceListenedColor
import ru.garsario.garsario.feature.chats.ui.media.view.MEDIA_WIDTH
import ru.garsario.garsario.feature.chats.ui.media.youtube.YouTubeCards113
import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.rememberFloatingContextAnchor103
import ru.garsario.garsario.ui.wallpaper.AutumnScene

// Цвет отметки «прочитано» поверх фото.
private val READ_ON_PHOTO = Color(0xFF8FD8FF)

/** Строка сообщения в ленте чата: пузырь, свайп для ответа и слой выбора. */
@Composable
fun MessageRowItem(
    row: ChatRow.Message,
    info: ChatInfo,
    myId: String?,
    selecting: Boolean,
    highlighted: Boolean,
    colors: BubbleColors,
    maxBubbleWidth: Dp,
    actions: BubbleActions,
    modifier: Modifier = Modifier,
    youtubeVisible: Boolean = true,
) {
    // The scheme supplies the tints for the search highlight and the picked-row background below.
    val scheme = MaterialTheme.colorScheme
    // The anchor's modifier is attached to the row Box, so the floating context menu can be placed
    // against this row.
    val anchor = rememberFloatingContextAnchor103()
    // Действия, привязывающие контекстное меню к якорю строки.
    val anchoredActions = remember(actions, anchor) {
        // Tap and long-press carry the row's anchor; the wrapper is rebuilt only when actions or
        // anchor changes.
        AnchoredBubbleActions(actions, anchor)
    }
    // Подсветка найденного: мягко гаснет поверх пузыря.
    val highlight by animateColorAsState(
        if (highlighted) scheme.primary.copy(alpha = 0.18f) else Color.Transparent,
        animationSpec = tween(500), label = "highlight",
    )
    // Фон выбранной строки — на всю ширину строки.
    val pickedBg = if (row.picked) scheme.primary.copy(alpha = 0.14f) else Color.Transparent
    // Call rows go to CallRecord instead of a bubble, and they can never be swiped to reply.
    val isCall = row.message.type == "call"
    Box(
        modifier = modifier
            // Якорь контекстного меню — до fillMaxWidth.
            .then(anchor.modifier)
            .fillMaxWidth()
            .background(pickedBg)
            // Отступ над строкой по группировке ленты.
            .padding(top = ChatFeed.gapAboveDp(row).dp),
        propagateMinConstraints = false,
    ) {
        // Свайп для ответа — только вне режима выбора; звонок и локальное сообщение без ответа.
        SwipeToReply(
            enabled = !selecting && !isCall && !row.message.isLocal,
            onReply = { actions.onSwipeReply(row.message) },
        ) {
            // The bubble receives anchoredActions, so its tap and long press open the menu at this
            // row; the swipe callback above uses the plain actions.
            bubbleContent(highlight, selecting, row, scheme, isCall, info, colors, anchoredActions, myId, maxBubbleWidth, youtubeVisible)
        }
        // Слой выбора поверх пузыря: переключает отметку и озвучивает строку для TalkBack.
        if (selecting) {
            // A selectable row becomes a checkbox toggle whose value is row.picked, and it carries
            // its own spoken label built by spokenSummary.
            val selMod = if (row.selectable) {
                Modifier
                    .toggleable(
                        value = row.picked,
                        role = Role.Checkbox,
                        onValueChange = { actions.onToggleSelect(row.message) },
                    )
                    .semantics(mergeDescendants = false) {
                        contentDescription = spokenSummary(row)
                    }
            } else {
                // Невыбираемая строка: только глушит жесты, без роли и описания.
                Modifier.pointerInput(Unit) {
                    // The Unit key starts this loop once, and it runs for as long as the modifier
                    // stays in composition. Consuming every change on the Initial pass means
                    // handlers under the overlay see the events as already consumed. As a result,
                    // taps, long presses and swipes on a non-selectable row do nothing while
                    // selecting.
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                        }
                    }
                }
            }
            // matchParentSize sizes the overlay to the measured row box, so it covers the whole
            // row without changing the row's size. As the last child, it is drawn and hit-tested
            // above the bubble.
            Box(
                Modifier
                    .matchParentSize()
                    .then(selMod),
            )
        }
    }
}

/** Только картинки/видео (без файлов и голосовых). */
fun isVisualMedia(m: ChatMessage) =
  m.attachments.isNotEmpty() && m.attachments.all { it.kind == "image" || it.kind == "video" }

/**
 * Draws one message bubble. The modifier chain first fixes the width limits, wallpaper shadow,
 * shape, background, click handling, tail room and inner padding. A Column then stacks the error
 * text, sender name, forward mark, quote, attachments, text-and-footer block and reactions. The
 * bare flag skips the shape, background, border and wallpaper shadow. textInset is applied to
 * text-like children so they keep a text margin when the bubble's own padding is only the thin
 * media frame.
 */
@Suppress("LongMethod")
@Composable
private fun Bubble(
    message: ChatMessage, mine: Boolean, shape: BubbleShape, bubbleColor: Color, contentColor: Color,
    metaColor: Color, hasMedia: Boolean, hasPhoto: Boolean, hasText: Boolean, bare: Boolean,
    colors: BubbleColors, isFailed: Boolean, errorText: String?, interactive: Boolean, actions: BubbleActions,
    youtubeIds: List<YouTubeVideo113>, cardsNetworkAllowed: Boolean, visibleText: String,
    row: ChatRow.Message, showSenderName: Boolean, myUserId: String?,
    bubbleMaxWidth: Dp, bubbleBg: AutumnScene?, fillWidth: Boolean,
    modifier: Modifier = Modifier, textInset: Modifier = Modifier,
) {
    // LocalContentColor is set for the whole bubble, so Text and Icon children without an explicit
    // color use the bubble's text color.
    CompositionLocalProvider(LocalContentColor provides contentColor) {
        // Media bubbles may grow up to the media width plus the inset and the tail.
        val widthMod = modifier
            .widthIn(max = bubbleMaxWidth).then(
                if (hasMedia) {
                    // The 6.dp matches the 3.dp media padding added on each side below. A media
                    // bubble is therefore at most the media width plus its frame and tail room,
                    // and never wider than bubbleMaxWidth.
                    Modifier.widthIn(max = MEDIA_WIDTH + 6.dp + TAIL_WIDTH)
                } else Modifier,
            )
            .then(
                if (bubbleBg != null && !bare) {
                    // This applies only in wallpaper mode and only to non-bare bubbles. The bounds
                    // callback is remembered per scene and message. The unclipped shadow and the
                    // translucent border set the bubble apart from the scene.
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
        // The bubble is clipped before the background is drawn, so the fill takes the bubble
        // shape. Other people's bubbles get an extra border in colors.otherBorder; the user's own
        // bubbles get none.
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
                    // A tap only does something on a failed message, so only failed messages get a
                    // click label.
                    val retryLabel = if (isFailed) "Повторить или убрать" else null
                    // The tap and long-press lambdas are remembered by their inputs, so the
                    // clickable is not given new lambdas on every recomposition.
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
                                // For non-failed messages the plain tap does nothing, so an
                                // accessibility click action is added that calls onLongPress. This
                                // gives screen reader users the actions menu; returning true
                                // reports the action as handled.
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
                    // With YouTube cards the bubble takes the full bubbleMaxWidth so the cards
                    // have room. The tail padding just above is applied after the background, so
                    // the tail area stays inside the colored shape while content keeps clear of
                    // it.
                    Modifier.width(bubbleMaxWidth)
                } else if (fillWidth) {
                    // IntrinsicSize.Max sizes the column to its widest child, letting fillMaxWidth
                    // children stretch to that width rather than to bubbleMaxWidth.
                    Modifier.width(IntrinsicSize.Max)
                } else Modifier
            )
            .then(
                if (hasMedia) {
                    // Media gets a thin 3.dp frame; text bubbles get 10.dp at the sides and 6.dp
                    // at the top and bottom.
                    Modifier.padding(3.dp)
                } else {
                    Modifier.padding(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 6.dp)
                }
            )

        // Each optional part below appears only when its data is present, and the parts always
        // keep this top-to-bottom order.
        Column(
            bubble,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The error line needs both the failed flag and a text; bubbleContent always passes
            // null for the text.
            if (isFailed && errorText != null) {
                Text(
                    errorText,
                    textInset.padding(bottom = 4.dp),
                    color = colors.failed,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The name's 3.dp top padding applies only over media, where the bubble padding is the
            // thin frame. Both a tap and a long press on the name call onAuthor.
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
                // The forward mark gets the 3.dp top gap over media only when no sender name sits
                // above it.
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
                // The quote uses the accent for the matching side, and it receives
                // cardsNetworkAllowed as its visible flag.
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
            // LocalVoiceListenedColor is set to the read color for the matching side, so voice
            // items inside the attachments pick it up.
            if (message.attachments.isNotEmpty()) {
                CompositionLocalProvider(
                    LocalVoiceListenedColor provides (if (mine) colors.read else colors.otherRead)
                ) {
                    // For photo-only messages, BubbleAttachmentsContent also overlays the footer,
                    // which is why the branch further down leaves that case empty.
                    BubbleAttachmentsContent(hasPhoto, hasText, message, mine, bare, row, metaColor, colors)
                }
            }
            // Emoji-only text without attachments is shown large.
            if (hasText && message.attachments.isEmpty() && EmojiOnly.test(visibleText)) {
                // Sizes are given in dp and converted with the current density. Because toSp
                // divides by the font scale, the emoji stays 48.dp tall on screen whatever the
                // user's font scale is.
                val ed = LocalDensity.current
                Text(
                    visibleText,
                    fontSize = with(ed) { 48f.dp.toSp() },
                    lineHeight = with(ed) { 56f.dp.toSp() },
                )
                // The footer under emoji-only text sits right-aligned on its own line.
                Footer(row, metaColor, colors, Modifier.align(Alignment.End))
            } else if (hasText && youtubeIds.isNotEmpty()) {
                // With YouTube links, the text, cards and footer stack vertically instead of the
                // footer sharing the last text line.
                Column(
                    textInset,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Links are drawn in the text color in the user's own bubbles and in the
                    // accent color in others' bubbles.
                    MessageText(
                        visibleText,
                        contentColor,
                        if (mine) colors.mineText else colors.otherAccent,
                        interactive,
                    )
                    // Cards are given bubbleMaxWidth less 20.dp. They may use the network only
                    // when the bubble is interactive and the caller allows it, so selection mode
                    // never passes true.
                    YouTubeCards113(
                        youtubeIds, message.id,
                        bubbleMaxWidth - 20.dp,
                        interactive && cardsNetworkAllowed,
                    )
                    // The footer aligns to the end under the cards.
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
            // Reactions come after all other content. Over media they get 4.dp of bottom space,
            // because the bubble's own padding there is only 3.dp.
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

// Bubble attachments; when the footer goes on top of the media it is laid out in the bottom end corner.
@Composable
private fun bubbleAttachmentsLambda(
  showMeta: Boolean,
  textHere: Boolean,
  message: ChatMessage,
  resolveMedia: Boolean,
  reserveFooterSpace: Boolean,
  item: ChatRow.Message,
  secondaryColor: Color,
  colors: BubbleColors,
): @Composable () -> Unit = {
  if (showMeta && !textHere) {
    Box {
      MessageAttachments(
        message,
        resolveMedia,
        if (reserveFooterSpace) Modifier.padding(bottom = 26.dp) else Modifier,
      )
      Footer(
        item,
        secondaryColor,
        colors,
        Modifier
          .align(Alignment.BottomEnd)
          .padding(6.dp),
        true,
      )
    }
  } else {
    MessageAttachments(message, resolveMedia)
  }
}
@Composable
private fun bubbleMessageTextLambda(
    text: String,
    color: Color,
    mine: Boolean,
    colors: BubbleColors,
    interactive: Boolean,
): @Composable ((TextLayoutResult) -> Unit) -> Unit = { onLayout ->
  MessageText(
    text = text,
    color = color,
    linkColor = if (mine) colors.mineText else colors.otherAccent,
    interactive = interactive,
    onTextLayout = onLayout,
  )
}
/**
 * Returns a composable that draws MediaForwardButton. Its click calls onForward for the message,
 * and that click lambda is remembered per actions and message.
 */
fun bubbleActionLambda(
    actions: BubbleActions,
    message: ChatMessage,
): @Composable () -> Unit = {
    MediaForwardButton(
        onClick = remember(actions, message) {
            {
                actions.onForward(message)
            }
        },
    )
}

@Composable
private fun MessageText(
    text: String,
    color: Color,
    linkColor: Color,
    interactive: Boolean,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    // Tapped links open through this handler; any exception from openUri is swallowed by
    // runCatching, so a failed open does not crash the feed.
    val uriHandler = LocalUriHandler.current
    // heonLinkContent splits the raw text into display text and link cards, and it reruns only
    // when the text changes. ChatLinks.find then searches the display text, not the raw text.
    val content = remember(text) {
        heonLinkContent(text)
    }
    val links = remember(content.text) {
        ChatLinks.find(content.text)
    }
    // Without links, the plain text is used. Otherwise the links must come in ascending,
    // non-overlapping order within the text, because the builder appends the gap before each link,
    // then the link itself, then the remaining tail.
    val annotated = remember(linkColor, content.text, links, interactive) {
        if (links.isEmpty()) {
            AnnotatedString(content.text)
        } else {
            val linkStyles = TextLinkStyles(
                SpanStyle(
                    color = linkColor,
                    textDecoration = TextDecoration.Underline,
                ),
            )
            // Example: for the display text "see a.com now" with one link spanning 4 to 9, the
            // builder appends "see ", then "a.com" as the link, sets start to 9, and finally
            // appends " now".
            buildAnnotatedString {
                var start = 0
                links.forEach { link ->
                    append(content.text.substring(start, link.start))
                    // In non-interactive bubbles, link text is appended without a LinkAnnotation,
                    // so links show unstyled and cannot be tapped.
                    if (interactive) {
                        withLink(
                            LinkAnnotation.Url(
                                url = link.url,
                                styles = linkStyles,
                            ) {
                                runCatching { uriHandler.openUri(link.url) }
                            },
                        ) {
                            append(content.text.substring(link.start, link.end))
                        }
                    } else {
                        append(content.text.substring(link.start, link.end))
                    }
                    start = link.end
                }
                append(content.text.substring(start))
            }
        }
    }
    Column {
        // When the display text is blank no Text is drawn, but the cards from heonLinkContent are
        // still drawn with the same interactive flag.
        if (content.text.isNotBlank()) {
            Text(
                text = annotated,
                color = color,
                onTextLayout = onTextLayout,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        HeonLinkCards(cards = content.cards, interactive = interactive)
    }
}

/** Цвет галочки «прочитано» поверх фото. */

/** Цитата исходного сообщения над ответом. */
@Composable
private fun Quote(
    m: ChatMessage,
    fg: Color,
    accent: Color,
    interactive: Boolean,
    actions: BubbleActions,
    visible: Boolean,
) {
    // The original is looked up with the visible flag, which is Bubble's cardsNetworkAllowed. When
    // the lookup gives null, the preview falls back to the sender and text stored on the reply
    // itself.
    val original = rememberQuotedOriginal122(m, visible)
    // Сообщение, скрытое жалобой, в цитате не показывается.
    val hidden = LocalChatQuoteContext122.current?.hidden
        ?.contains(ReportKeys.key(ReportTargetType.Message, m.replyToId ?: "")) == true
    // IntrinsicSize.Min height lets the 3.dp accent bar fill exactly the preview's height. The
    // quote is clipped to 8.dp corners, and when interactive a tap calls onQuoteTap.
    Row(
        Modifier
            .padding(bottom = 4.dp)
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(8.dp))
            .background(accent.copy(alpha = 0.12f))
            .then(
                if (interactive) Modifier.clickable(onClickLabel = "Перейти к сообщению") {
                    actions.onQuoteTap(m)
                } else Modifier
            )
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(accent))
        // A hidden message shows no sender, a fixed unavailable text and no attachments. Otherwise
        // each field comes from the original, falling back to the reply's stored copies, and
        // replyToDeleted is passed through unchanged.
        ChatAttachmentPreview122(
            if (hidden) null else original?.senderName ?: m.replyToSender,
            if (hidden) "Сообщение недоступно" else original?.text ?: m.replyToText,
            if (hidden) emptyList() else original?.attachments ?: emptyList(),
            Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            m.replyToDeleted,
            fg,
            fg,
            2,
        )
    }
}

/** Подвал пузыря: отметка правки, время и статус доставки. */
@Composable
private fun Footer(
    row: ChatRow.Message,
    meta: Color,
    colors: BubbleColors,
    modifier: Modifier = Modifier,
    overlay: Boolean = false,
) {
    val m = row.message
    // Overlay mode uses white content on a 38% black pill, so the time and ticks stay readable
    // over a picture.
    val tint = if (overlay) Color.White else meta
    Row(
        modifier.then(
            if (overlay) Modifier
                .background(Color.Black.copy(alpha = 0.38f), RoundedCornerShape(10.dp))
                .padding(horizontal = 6.dp, vertical = 1.dp)
            else Modifier
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The edited mark is shown whenever editedAt is set, before the time.
        if (m.editedAt != null) {
            Text(
                "изменено",
                color = tint,
                fontStyle = FontStyle.Italic,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.width(4.dp))
        }
        Text(
            RuFormats.messageTime(m.createdAt),
            color = tint,
            style = MaterialTheme.typography.labelMedium,
        )
        // A row with no delivery state draws no tick at all.
        val delivery = row.delivery
        if (delivery != null) {
            // The base tick color is colors.mineTick in normal mode and white in overlay mode.
            // deliveryLook keeps its own colors for Failed and Read, and in overlay mode Read is
            // swapped for READ_ON_PHOTO. For example, overlay Sent is white, normal Sent is
            // mineTick, and Failed is colors.failed in both modes.
            val look = deliveryLook(delivery, if (!overlay) colors.mineTick else tint, colors)
            val tickColor = if (overlay && delivery == Delivery.Read) READ_ON_PHOTO else look.color
            Spacer(Modifier.width(3.dp))
            // The status word becomes the icon's description only when it is not also drawn as
            // text, so a screen reader reads it once.
            Icon(look.icon, if (!row.withWord) look.word else null, Modifier.size(16.dp), tickColor)
            if (row.withWord) {
                Spacer(Modifier.width(4.dp))
                Text(
                    look.word,
                    color = tickColor,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

// Иконка, цвет и подпись статуса доставки: meta — обычный цвет, свои цвета у «не отправлено» и «прочитано».
private fun deliveryLook(d: Delivery, meta: Color, colors: BubbleColors): DeliveryLook = when (d) {
    // Sending, Sent and Delivered take the given base color, while Failed and Read use
    // colors.failed and colors.read whatever the base. Delivered and Read share the double-tick
    // icon and differ only in color and word.
    Delivery.Sending -> DeliveryLook(XionIcons.accessTime, meta, "отправляется")
    Delivery.Failed -> DeliveryLook(XionIcons.errorOutline, colors.failed, "не отправлено")
    Delivery.Sent -> DeliveryLook(XionIcons.done, meta, "отправлено")
    Delivery.Delivered -> DeliveryLook(XionIcons.doneAll, meta, "доставлено")
    Delivery.Read -> DeliveryLook(XionIcons.doneAll, colors.read, "прочитано")
}

/** Реакции: чипы «emoji N». Тап — снять свою или поставить такую же реакцию. */
@Composable
private fun Reactions(message: ChatMessage, mine: Boolean, myId: String?, fg: Color, accent: Color, interactive: Boolean, actions: BubbleActions) {
    // The row draws one chip per reaction entry, in the map's iteration order, wrapping onto new
    // lines with 6.dp gaps.
    FlowRow(
        modifier = Modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for ((emoji, users) in message.reactions) {
            // A chip counts as the user's own when myId is in its user list; with a null myId, no
            // chip counts as own. Own chips get a 30% fill and a border, others a 12% fill.
            val mineR = myId != null && users.contains(myId)
            val chipShape = RoundedCornerShape(12.dp)
            // The chip is at least 36.dp tall. A click only reports the message and emoji to
            // onReact, and the click label says whether it removes or adds.
            Box(
                modifier = Modifier
                    .heightIn(min = 36.dp)
                    .clip(chipShape)
                    .background(accent.copy(alpha = if (mineR) 0.30f else 0.12f))
                    .then(
                        if (mineR) Modifier.border(1.dp, accent.copy(alpha = 0.6f), chipShape)
                        else Modifier,
                    )
                    .then(
                        if (interactive) Modifier.clickable(onClickLabel = if (mineR) "Снять реакцию" else "Поставить такую же реакцию") { actions.onReact(message, emoji) } else Modifier,
                    )
                    // Вся плашка описывается как «реакция emoji: N».
                    .semantics(mergeDescendants = false) { contentDescription = "Реакция $emoji: ${users.size}" }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The visible text is the emoji followed by the number of users who chose it.
                Text(text = "$emoji ${users.size}", color = fg, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/** Запись звонка: значок, заголовок, подпись и время. */
@Composable
private fun CallRecord(
    message: ChatRow.Message,
    info: ChatInfo,
    interactive: Boolean,
    colors: BubbleColors,
    actions: BubbleActions,
) {
    // callFacts parses the call JSON, and callRecordLook turns the result into a title, subtitle,
    // icon and alert flag.
    val m = message.message
    val call = callFacts(m)
    val look = callRecordLook(call, message.mine)
    // canCall decides both the click label and whether a tap calls back through callRecordClick.
    val canCall = info.canCall
    val background = if (message.mine) colors.mineBackground else colors.otherBackground
    val textColor = if (message.mine) colors.mineText else colors.otherText
    val metaColor = if (message.mine) colors.mineMeta else colors.otherMeta
    // Alert records tint the icon with colors.failed instead of the text color.
    val iconTint = if (look.alert) colors.failed else textColor
    // Call records always draw the tail, while message bubbles get it only at the end of a series.
    val shape = BubbleShape(message.mine, tail = true)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (message.mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The card is between 220.dp and 300.dp wide. Its padding is applied after clip and
        // background: first the tail room on the sender's side, then 12.dp at the sides, 10.dp on
        // top and 8.dp below.
        Row(
            modifier = Modifier
                    .widthIn(min = 220.dp, max = 300.dp)
                    .clip(shape)
                    .background(background)
                    .then(if (message.mine) Modifier else Modifier.border(1.dp, colors.otherBorder, shape))
                    .then(if (interactive) Modifier.combinedClickable(
                        onClickLabel = if (canCall) "Перезвонить" else null,
                        onLongClickLabel = "Действия с записью",
                        onLongClick = { actions.onLongPress(m) },
                        onClick = { callRecordClick(canCall, actions, m, call) },
                    ) else Modifier)
                    .padding(start = if (message.mine) 0.dp else TAIL_WIDTH, end = if (message.mine) TAIL_WIDTH else 0.dp)
                    .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
        ) {
                Box(
                    modifier = Modifier
                            .size(52.dp)
                            .clip(RoundedCornerShape(50))
                            .background(textColor.copy(alpha = 0.07f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(look.icon, null, Modifier.size(26.dp), iconTint) }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(look.title, color = textColor, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Row(verticalAlignment = Alignment.Bottom) {
                        // When calling is possible, an alert record from someone else shows a
                        // call-back hint in place of its subtitle.
                        Text(
                            text = if (look.alert && canCall && !message.mine) "Нажмите, чтобы перезвонить" else look.subtitle,
                            modifier = Modifier.weight(1f),
                            color = metaColor,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(RuFormats.messageTime(m.createdAt), color = metaColor, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
    }
}

/** Нажатие на запись звонка. */
private fun callRecordClick(
    canCall: Boolean,
    actions: BubbleActions,
    m: ChatMessage,
    call: CallFacts,
) {
    // A tap calls back when calling is possible, and does nothing otherwise.
    if (canCall) actions.onCallRecord(m, call.video)
}

private fun callRecordAction(enabled: Boolean, actions: BubbleActions, message: ChatMessage, facts: CallFacts) {
    if (enabled) {
        actions.onCallRecord(message, facts.video)
    }
}

/**
 * The label depends only on the video flag. The title is that label with its first character
 * upper-cased in Locale.ROOT, and an empty label is returned as is. The icon is the camera for
 * video calls; otherwise it is the outgoing arrow for own calls and the incoming arrow for
 * others'.
 */
fun callRecordLook(call: CallFacts, mine: Boolean): CallRecordLook {
    val label: String = if (call.video) {
        "\u0432\u0438\u0434\u0435\u043e\u0437\u0432\u043e\u043d\u043e\u043a"
    } else {
        "\u0430\u0443\u0434\u0438\u043e\u0437\u0432\u043e\u043d\u043e\u043a"
    }
    val title: String = if (label.length > 0) {
        val first = label[0].toString()
        val upper = first.uppercase(Locale.ROOT)
        val rest = label.substring(1)
        upper + rest
    } else {
        label
    }
    val icon: ImageVector = if (call.video) {
        XionIcons.videocam
    } else if (mine) {
        XionIcons.callMade
    } else {
        XionIcons.callReceived
    }
    // Missed calls from others return early. The title is a fixed prefix plus the lowercase label,
    // the subtitle is empty, alert is true, and the outgoing arrow is never used here.
    if (call.missed && !mine) {
        return CallRecordLook(
            "\u041f\u0440\u043e\u043f\u0443\u0449\u0435\u043d\u043d\u044b\u0439 " + label,
            "",
            if (call.video) XionIcons.videocam else XionIcons.callReceived,
            true
        )
    }
    // Own missed calls keep the normal title and icon, with a fixed no-answer subtitle and no
    // alert.
    if (call.missed) {
        return CallRecordLook(title, "\u041d\u0435\u0442 \u043e\u0442\u0432\u0435\u0442\u0430", icon, false)
    }
    // Answered calls use the short duration text as their subtitle.
    return CallRecordLook(title, callDurationShort(call.durationSec), icon, false)
}

/**
 * Formats the duration using whole units. Zero or negative gives a fixed generic word, under 60
 * gives seconds, and under 3600 gives minutes with the seconds dropped. Anything longer gives
 * hours and the remaining minutes. For example, 45 shows 45 seconds, 125 shows 2 minutes, and 3725
 * shows 1 hour 2 minutes, since 3725 / 3600 = 1 and 3725 % 3600 / 60 = 2.
 */
fun callDurationShort(sec: Int): String {
    if (sec <= 0) {
        return "\u0417\u0432\u043e\u043d\u043e\u043a"
    }
    if (sec < 60) {
        return "$sec \u0441\u0435\u043a."
    }
    if (sec < 3600) {
        return "${sec / 60} \u043c\u0438\u043d."
    }
    return "${sec / 3600} \u0447 ${sec % 3600 / 60} \u043c\u0438\u043d."
}

/**
 * Builds the spoken label "sender: body, time" for the selection overlay. Own rows use a fixed
 * word for the sender; others use senderName, or a fixed fallback when the name is empty. For call
 * messages the body is a missed-call or plain-call word. For other messages it is the text if not
 * blank, otherwise an attachment word, otherwise a generic word.
 */
fun spokenSummary(row: ChatRow.Message): String {
    val message = row.message
    val sender = if (row.mine) {
        "\u0412\u044b"
    } else {
        val senderName = message.senderName
        if (senderName.length == 0) "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435" else senderName
    }
    val body = if (message.type == "call") {
        if (callFacts(message).missed)
            "\u043f\u0440\u043e\u043f\u0443\u0449\u0435\u043d\u043d\u044b\u0439 \u0437\u0432\u043e\u043d\u043e\u043a"
        else
            "\u0437\u0432\u043e\u043d\u043e\u043a"
    } else {
        val text = message.text
        if (text != null && !text.isBlank()) {
            message.text
        } else if (message.attachments.isNotEmpty()) {
            "\u0432\u043b\u043e\u0436\u0435\u043d\u0438\u0435"
        } else {
            "\u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435"
        }
    }
    // The time uses the same RuFormats.messageTime formatting as the visible footer.
    return "$sender: $body, " + RuFormats.messageTime(message.createdAt)
}

/**
 * Reads status, video and durationSec from the optional call JSON. A missing object, a missing key
 * or a non-primitive value falls back to not missed, not video and 0 seconds. Only a status equal
 * to "missed" counts as missed.
 */
fun callFacts(m: ChatMessage): CallFacts {
    val call: JsonObject? = m.call
    val status = (call?.get("status") as? JsonPrimitive)?.content
    val videoPrimitive = call?.get("video") as? JsonPrimitive
    val video = videoPrimitive?.booleanOrNull == true
    val durationPrimitive = call?.get("durationSec") as? JsonPrimitive
    var duration = 0
    if (durationPrimitive != null) {
        // The duration is read as a number and truncated toward zero by toInt, so 12.9 gives 12; a
        // non-numeric primitive leaves the duration at 0.
        val d = durationPrimitive.doubleOrNull
        if (d != null) {
            duration = d.toInt()
        }
    }
    return CallFacts(status == "missed", video, duration)
}

/**
 * Centered day pill for the chat history. In selection mode it becomes a larger checkbox row with
 * a ripple, and a tap toggles the whole day. A long-press selects the day in either mode.
 */
@Composable
fun DayHeader(
    row: ChatRow.Day,
    selecting: Boolean,
    actions: BubbleActions,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val haptic = LocalHapticFeedback.current
    // allSelected chooses the click label, while anySelected, which is true for both All and Some,
    // chooses the check tint.
    val allSelected = row.check == DayCheck.All
    val anySelected = row.check != DayCheck.None
    val checkIcon = when (row.check) {
        DayCheck.All -> XionIcons.checkBox
        DayCheck.Some -> XionIcons.indeterminateCheckBox
        DayCheck.None -> XionIcons.checkBoxOutlineBlank
    }
    val pillBg = ChatColors.dayBackground(scheme)
    // readableOn is given the pill background and onSurfaceVariant; its result colors the label,
    // the more icon and an empty check box.
    val pillContent = readableOn(pillBg, scheme.onSurfaceVariant)
    Box(
        modifier = modifier.fillMaxWidth().padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = pillBg,
            shadowElevation = 1.dp,
        ) {
            // One interaction source is remembered for the pill. The ripple indication is set only
            // in selection mode, so outside it a press shows no ripple while the long press still
            // works.
            val interaction = remember { MutableInteractionSource() }
            val ripple = if (selecting) ripple() else null
            val clickLabel = when {
                !selecting -> null
                allSelected -> "Снять отметку с дня"
                else -> "Отметить весь день"
            }
            // A long press gives haptic feedback and selects the day in either mode. A plain tap
            // toggles the day only while selecting and does nothing otherwise.
            val onSelect = remember(haptic, actions, row) {
                {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    actions.onSelectDay(row.dayKey)
                }
            }
            val onToggle = remember(selecting, actions, row) {
                {
                    if (selecting) actions.onToggleDay(row.dayKey)
                }
            }
            // In selection mode the pill is at least 48.dp tall and padded more, which makes the
            // day a larger touch target.
            val rowModifier = Modifier
                .combinedClickable(
                    interactionSource = interaction,
                    indication = ripple,
                    onClickLabel = clickLabel,
                    onLongClickLabel = "Выбрать весь день",
                    onLongClick = onSelect,
                    onClick = onToggle,
                )
                .then(if (selecting) Modifier.heightIn(min = 48.dp) else Modifier)
                .padding(
                    start = if (selecting) 10.dp else 12.dp,
                    top = if (selecting) 8.dp else 5.dp,
                    end = if (selecting) 14.dp else 12.dp,
                    bottom = if (selecting) 8.dp else 5.dp,
                )
            Row(
                modifier = rowModifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (selecting) {
                    val checkTint = if (anySelected)
                        // When any message of the day is checked, the box uses the primary color
                        // adjusted by toneWithContrast against the pill; otherwise it uses the
                        // label color.
                        ChatColors.toneWithContrast(scheme.primary, pillBg)
                    else
                        pillContent
                    Icon(
                        imageVector = checkIcon,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = checkTint,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text(
                    text = row.label,
                    style = if (selecting) MaterialTheme.typography.titleSmall else MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = pillContent,
                )
                // In selection mode only, an extra icon marks a day whose messages are only partly
                // loaded.
                if (selecting && row.partlyLoaded) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Icon(
                        imageVector = XionIcons.moreHoriz,
                        contentDescription = "Загружены не все сообщения дня",
                        modifier = Modifier.size(20.dp),
                        tint = pillContent,
                    )
                }
            }
        }
    }
}

/**
 * Horizontal padding of a bubble row.
 */
internal val bubbleRowHorizontalPadding = 1.dp

/* ─── Separators / loader ───────────────────────────────────────────────── */

@Composable
fun OlderLoader() {
    // clearAndSetSemantics replaces the spinner's own semantics with this single description.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp)
            .clearAndSetSemantics { contentDescription = "Загружаем более ранние сообщения" },
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}

/** One message row's content: the call record, or the bubble on its side, under the highlight. */
@Composable
private fun bubbleContent(
    highlight: Color,
    selecting: Boolean,
    row: ChatRow.Message,
    scheme: ColorScheme,
    isCall: Boolean,
    info: ChatInfo,
    colors: BubbleColors,
    actions: BubbleActions,
    myId: String?,
    maxBubbleWidth: Dp,
    youtubeVisible: Boolean,
) {
    // The text is made null-safe here, and hasText treats whitespace-only text as no text.
    val m = row.message
    val mine = row.mine
    val text = m.text.orEmpty()
    val hasText = text.isNotBlank()
    // The highlight fills the full row width before the 6.dp side padding, so the search glow also
    // covers the margins.
    Box(Modifier.fillMaxWidth().background(highlight).padding(horizontal = 6.dp)) {
        if (isCall) {
            // Call records are interactive only outside selection mode.
            CallRecord(row, info, !selecting, colors, actions)
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
                // Each flag comes from the row. The tail is drawn only at a series end, and the
                // sender name only in non-direct chats, on others' messages, at a series start.
                // The failed state comes from delivery, and YouTube ids are searched only in
                // non-blank text. errorText is always null and fillWidth is always false here. The
                // 10.dp by 6.dp textInset is given only when there are attachments, because the
                // bubble padding is then just 3.dp.
                Bubble(
                    message = m,
                    mine = mine,
                    shape = BubbleShape(mine, tail = row.seriesEnd),
                    bubbleColor = if (mine) colors.mineBackground else colors.otherBackground,
                    contentColor = if (mine) colors.mineText else colors.otherText,
                    metaColor = if (mine) colors.mineMeta else colors.otherMeta,
                    hasMedia = m.attachments.isNotEmpty(),
                    hasPhoto = isVisualMedia(m),
                    hasText = hasText,
                    bare = isStandaloneSticker116(m),
                    colors = colors,
                    isFailed = row.delivery == Delivery.Failed,
                    errorText = null,
                    interactive = !selecting,
                    actions = actions,
                    youtubeIds = if (hasText) YouTubeLinks113.find(text) else emptyList(),
                    cardsNetworkAllowed = youtubeVisible,
                    visibleText = text,
                    row = row,
                    showSenderName = !info.direct && !mine && row.seriesStart,
                    myUserId = myId,
                    bubbleMaxWidth = maxBubbleWidth,
                    bubbleBg = LocalAutumnScene.current,
                    fillWidth = false,
                    textInset = if (m.attachments.isNotEmpty()) Modifier.padding(horizontal = 10.dp, vertical = 6.dp) else Modifier,
                )
            }
        }
    }
}

/** The message's attachments inside the bubble, inset unless the bubble is bare. */
@Composable
private fun BubbleAttachmentsContent(
    hasPhoto: Boolean,
    hasText: Boolean,
    message: ChatMessage,
    mine: Boolean,
    bare: Boolean,
    row: ChatRow.Message,
    metaColor: Color,
    colors: BubbleColors,
) {
    // Bare stickers get no padding; all other attachments get a 3.dp frame.
    Box(Modifier.padding(if (bare) 0.dp else 3.dp)) {
        MessageAttachments(message, mine)
        // A photo without text carries its time and ticks over the picture.
        if (hasPhoto && !hasText) {
            // A photo or video without text carries its footer as an overlay in the bottom end
            // corner, 6.dp in. Bubble leaves that case without a footer of its own.
            Footer(row, metaColor, colors, Modifier.align(Alignment.BottomEnd).padding(6.dp), overlay = true)
        }
    }
}
