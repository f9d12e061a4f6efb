package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.MessageAttachments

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
    val uriHandler = LocalUriHandler.current
    val content = remember(text) {
        heonLinkContent(text)
    }
    // Link offsets refer to content.text, the text left after heonLinkContent, not to the raw
    // message text.
    val links = remember(content.text) {
        ChatLinks.find(content.text)
    }
    // linkColor and interactive are keys because both change the built string.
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
            buildAnnotatedString {
                // Links are consumed in list order and each must start at or after the previous
                // end and lie within content.text, or substring throws.
                var start = 0
                links.forEach { link ->
                    append(content.text.substring(start, link.start))
                    if (interactive) {
                        withLink(
                            LinkAnnotation.Url(
                                url = link.url,
                                styles = linkStyles,
                            ) {
                                // A failure to open the URL is swallowed, so tapping a link cannot
                                // crash the chat.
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
        // Blank text is not shown, so a cards-only message has no empty text line and onTextLayout
        // is never called.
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
