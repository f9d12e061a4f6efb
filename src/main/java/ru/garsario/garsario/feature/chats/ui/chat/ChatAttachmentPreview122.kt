/*
 * Builds the compact preview of a quoted or replied-to message: an optional sender line, a text
 * label and, when there is an attachment, a 40dp thumbnail tile. rememberQuotedOriginal122 loads
 * the quoted original through the lookup in LocalChatQuoteContext122 and keeps following its
 * cached copy. ChatAttachmentPreview122 chooses an image model for the first attachment. It takes
 * the label from attachmentPreviewText122 and passes both to AttachmentPreviewBody122, which lays
 * out the row. Inside the tile a type icon is drawn under the image, so the tile is never empty
 * while the image loads or when there is no model.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import coil3.compose.AsyncImage

import dagger.hilt.android.EntryPointAccessors

import kotlinx.coroutines.Job

import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatQuoteLookup122
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.common.bubbleCacheRequest090
import ru.garsario.garsario.feature.chats.ui.media.common.rememberBubbleImageModel
import ru.garsario.garsario.feature.chats.ui.media.common.rememberChatMedia
import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * Defaults to null, so a screen that provides no quote context gets no quoted originals, because
 * rememberQuotedOriginal122 returns null at once.
 */
internal val LocalChatQuoteContext122: ProvidableCompositionLocal<ChatQuoteContext122?> =
    staticCompositionLocalOf { null }

@Composable
internal fun rememberChatQuoteResolver122(): ChatQuoteLookup122 {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so the entry point is looked up once for this composition
    // position instead of on every recomposition.
    return remember(context) {
        EntryPointAccessors.fromApplication(context, ChatQuoteEntryPoint122::class.java).quoteResolver()
    }
}

@Composable
internal fun rememberQuotedOriginal122(
    message: ChatMessage,
    visible: Boolean,
): ChatMessage? {
    val quote = LocalChatQuoteContext122.current ?: return null
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val lifecycleState = lifecycle.currentStateFlow.collectAsState()
    val replyId = message.replyToId ?: return null
    val key = ReportKeys.key(ReportTargetType.Message, replyId)
    // Loading runs only when all four checks pass; a reply whose report key is in quote.hidden is
    // never resolved.
    val enabled = visible &&
            !message.replyToDeleted &&
            lifecycleState.value.isAtLeast(Lifecycle.State.STARTED) &&
            key !in quote.hidden
    // The producer restarts when the quote context, the chat and reply pair or enabled changes,
    // and it clears value first so an original loaded for the previous key is not shown under the
    // new one.
    val item = produceState<ChatMessage?>(initialValue = null, quote, message.chatId to replyId, enabled) {
        value = null
        if (!enabled) return@produceState
        val job = kotlin.coroutines.coroutineContext[Job]!!
        // Lookups keep going only while this producer runs and the screen is at least started.
        val active = { job.isActive && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
        // A single suspending resolve gives the first result; collecting the cached flow
        // afterwards replaces it with later cached versions until the producer is cancelled.
        value = quote.lookup.resolve(message.chatId, replyId, active)
        quote.lookup.observeCached(message.chatId, replyId, active).collect { value = it }
    }.value
    // The result is used only if it still matches: for replyId 42 in chat 7, only a message with
    // id 42 and chatId 7 is returned. Null comes back as soon as enabled turns false, even before
    // the producer has reset.
    return item.takeIf { enabled && it?.id == replyId && it?.chatId == message.chatId }
}

/**
 * Deletion wins over text, and text wins over attachments. For example, "  hi " with an image
 * gives "hi", blank text with attachments gives the label of the first one, and neither gives the
 * fallback.
 */
internal fun attachmentPreviewText122(text: String?, attachments: List<Attachment>, deleted: Boolean): String =
    when {
        deleted -> "Сообщение удалено"
        !text.isNullOrBlank() -> text.trim()
        attachments.isNotEmpty() -> MediaRules.label(attachments.first())
        else -> "Вложение"
    }

@Composable
internal fun ChatAttachmentPreview122(
    sender: String?,
    text: String?,
    attachments: List<Attachment>,
    modifier: Modifier = Modifier,
    deleted: Boolean = false,
    foreground: Color = MaterialTheme.colorScheme.onSurface,
    accent: Color = MaterialTheme.colorScheme.primary,
    maxLines: Int = 1,
) {
    // A deleted message gets no attachment, so no icon, thumbnail or model is shown.
    val attachment = if (deleted) null else attachments.firstOrNull()
    // Images use the bubble model, any other kind with a thumbUrl loads that thumbnail, and a
    // video without one falls back to a cached frame; otherwise the model is null and only the
    // icon shows.
    val model: Any? = when {
        attachment?.kind == "image" -> rememberBubbleImageModel(attachment)
        attachment?.thumbUrl != null ->
            bubbleCacheRequest090(LocalContext.current, AppConfig.mediaUrl(attachment.thumbUrl))
        attachment?.kind == "video" -> {
            // Videos show a cached frame: the in-memory one first, then the one on disk.
            val frames = rememberChatMedia().videoFrames()
            val remote = AppConfig.mediaUrl(attachment.url)
            val cached = remote?.let { frames.cached(it) }?.file
            // Starts with the in-memory frame so something shows at once, then sets the value to
            // whatever the disk lookup returns.
            produceState<Any?>(cached, remote, frames) {
                if (remote == null) {
                    value = null
                    return@produceState
                }
                value = frames.cachedOnDisk(remote)?.file
            }.value
        }
        else -> null
    }
    val label = attachmentPreviewText122(text, attachments, deleted)
    AttachmentPreviewBody122(sender, label, attachment, model, modifier, deleted, foreground, accent, maxLines)
}

@Composable
internal fun AttachmentPreviewBody122(
    sender: String?,
    label: String,
    attachment: Attachment?,
    model: Any?,
    modifier: Modifier = Modifier,
    deleted: Boolean = false,
    foreground: Color = MaterialTheme.colorScheme.onSurface,
    accent: Color = MaterialTheme.colorScheme.primary,
    maxLines: Int = 1,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 lets the text column take the remaining width, so the thumbnail tile keeps its
        // full 40dp.
        Column(Modifier.weight(1f)) {
            if (!sender.isNullOrBlank()) {
                Text(
                    sender,
                    color = accent,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (attachment != null && !deleted) {
                    Icon(previewIcon122(attachment), null, Modifier.size(16.dp), foreground)
                    Spacer(Modifier.width(4.dp))
                }
                // maxLines limits only the label, because the sender line is always one line;
                // deleted labels are drawn in italics.
                Text(
                    label,
                    color = foreground,
                    fontStyle = if (deleted) FontStyle.Italic else FontStyle.Normal,
                    maxLines = maxLines,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        if (attachment != null && !deleted) {
            Spacer(Modifier.width(8.dp))
            // The tile background is the foreground colour at 8% alpha.
            Box(
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(foreground.copy(alpha = 0.08f))
                    .testTag("attachment-preview122-thumbnail"),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is drawn first and AsyncImage is cropped over the whole tile, so the
                // icon stays visible until the image covers it.
                Icon(previewIcon122(attachment), null, Modifier.size(20.dp), foreground)
                if (model != null) {
                    AsyncImage(
                        model = model,
                        contentDescription = "Миниатюра: ${MediaRules.label(attachment)}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
    }
}

/**
 * Any kind other than image, video or audio gets the generic file icon.
 */
private fun previewIcon122(attachment: Attachment): ImageVector =
    when (attachment.kind) {
        "image" -> XionIcons.cameraAlt
        "video" -> XionIcons.videocam
        "audio" -> XionIcons.mic
        else -> XionIcons.insertDriveFileOutlined
    }
