/*
 * Renders every attachment of one chat message inside its bubble and opens full-screen viewers for
 * them. The main composable splits the attachments into images and everything else. Two or more
 * images become a tiled album and a single image gets its own sized tile, while videos, voice
 * notes, contact cards and files follow one per row. A shared upload lambda reads the
 * upload-progress map once and gives each local attachment of a sending message an Upload, which
 * drives a progress ring. Tap handlers only set the openIndex or openVideo state; the same
 * composition then shows the gallery, a photo dialog or a video dialog, and clearing that state on
 * dismiss closes it.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import android.content.Context
import android.util.LruCache
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest
import coil3.video.VideoFrameDecoder
import coil3.video.videoFrameMillis
import java.io.File
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.common.ChatMediaEntryPoint
import ru.garsario.garsario.feature.chats.data.SendStatus
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackPopup
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackState
import ru.garsario.garsario.feature.chats.ui.media.common.quickTap
import ru.garsario.garsario.feature.chats.ui.media.common.rememberBubbleImageModel
import ru.garsario.garsario.feature.chats.ui.media.common.rememberChatMedia
import ru.garsario.garsario.feature.chats.ui.media.editor.EditorIcons
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.ChatGalleryViewer
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryItem
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.LocalChatGalleryHost
import ru.garsario.garsario.feature.chats.ui.media.voice.VoiceNote
import ru.garsario.garsario.feature.chats.ui.media.voice.voiceKey
import ru.garsario.garsario.feature.chats.ui.media.voice.voiceListenedForUser
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * Common maximum width for single photos, albums, video previews and file rows, so the different
 * attachment kinds line up in one bubble.
 */
val MEDIA_WIDTH = 240.dp
/**
 * Corner shape clipped onto single photos, albums and video previews.
 */
private val MEDIA_SHAPE = RoundedCornerShape(15.dp)

/** Кеш соотношений сторон фото по URL. */
internal val photoRatios = LruCache<String, Float>(500)

/**
 * Вложения пузыря: фото (одиночное или альбом), видео (кадр + ▶), голосовые,
 * контакты и прочие файлы.
 */
@Composable
fun MessageAttachmentsImpl(
    message: ChatMessage,
    mine: Boolean,
    modifier: Modifier,
) {
    // Messages without attachments return before the Column, so no empty spaced container is
    // emitted.
    val attachments = message.attachments
    if (attachments.isEmpty()) return
    // Both filters are keyed on the attachment list, so they rerun only when a new list arrives;
    // together they split the input so that each attachment lands in exactly one list, keeping its
    // relative order.
    val images = remember(attachments) { attachments.filter { MediaRules.kindOf(it.kind) == MediaRules.Kind.Image } }
    val others = remember(attachments) { attachments.filter { MediaRules.kindOf(it.kind) != MediaRules.Kind.Image } }
    // Index into images of the photo to open; null means no photo viewer is shown.
    var openIndex by remember { mutableStateOf<Int?>(null) }
    // Video whose player dialog is open; null while no dialog is open.
    var openVideo by remember { mutableStateOf<Attachment?>(null) }
    // When no gallery host is provided, tapping a photo falls back to PhotoViewerDialog below.
    val gallery = LocalChatGalleryHost.current

    // Прогресс отправки — только у сообщения, которое сейчас отправляется,
    // и только для локальных файлов.
    val pending = message.isPending && message.status == SendStatus.Sending
    val media = rememberChatMedia()
    // Progress map keyed by attachment url; collecting it here recomposes the bubble whenever any
    // fraction changes.
    val progress by media.uploadProgress().state.collectAsStateWithLifecycle()
    // Returns null for remote attachments and for any message that is not both pending and in
    // Sending status. A local file of a sending message always gets an Upload, even with no map
    // entry; its fraction is then null and the ring spins indeterminately.
    val upload = { attachment: Attachment ->
        if (pending && attachment.isLocal) {
            val fraction = progress[attachment.url]
            Upload(fraction)
        } else {
            null
        }
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Example: three images go to the album, one image goes through SingleImage, and zero
        // images emit nothing here.
        if (images.size >= 2) {
            ImageAlbum(
                images = images,
                upload = upload,
                onOpen = { openIndex = it },
                modifier = Modifier,
            )
        } else {
            // This loop runs for at most one image, which is why its onOpen can hard-code index 0.
            images.forEach { att ->
                key(att.url) {
                    SingleImage(
                        attachment = att,
                        upload = upload(att),
                        onOpen = { openIndex = 0 },
                        modifier = Modifier,
                    )
                }
            }
        }
        // Each row is keyed by localVoiceKey103 when present, else by url, so remembered state
        // stays with the same attachment when the list changes.
        others.forEach { att ->
            key(att.localVoiceKey103 ?: att.url) {
                when (MediaRules.kindOf(att.kind)) {
                    MediaRules.Kind.Video -> {
                        VideoPreview(
                            attachment = att,
                            upload = upload(att),
                            onOpen = { openVideo = att },
                            modifier = Modifier,
                        )
                    }
                    MediaRules.Kind.Audio -> {
                        val media = rememberChatMedia()
                        // The auth state supplies the current user id; a null user still renders
                        // the note, with uid passed as null.
                        val auth by media.auth().state.collectAsStateWithLifecycle()
                        // The voiceChanges value itself is never read; it only serves as a
                        // remember key, so the local listened set is rechecked whenever the store
                        // emits.
                        val voiceChanges by media.voiceListening().changes
                            .collectAsStateWithLifecycle()
                        val uid = auth.user?.id
                        // Rechecked when the user, the message or the store's change stream
                        // changes; otherwise the remembered answer is reused.
                        val listenedSet = remember(uid, message.id, voiceChanges) {
                            media.voiceListening().contains(uid, message.id)
                        }
                        // The final flag combines the direction of the message, the sender, the
                        // server receipts on the attachment and the local personal mark.
                        val listened = voiceListenedForUser(
                            mine = mine,
                            senderId = message.senderId,
                            userId = uid,
                            receipts = att.listenedBy,
                            personal = listenedSet,
                        )
                        val scope = rememberCoroutineScope()
                        // Отметку о прослушивании шлём на сервер один раз на сообщение.
                        val listenedSent = remember(message.id) { mutableStateOf(false) }
                        // The local mark is always written, even for own messages; the server call
                        // below is gated separately.
                        val onPlay = {
                            media.voiceListening().mark(uid, message.id)
                            // Тапнул play = услышал. Свои и ещё локальные сообщения
                            // на сервере не отмечаем.
                            if (!mine && !listenedSent.value && !message.isLocal) {
                                // The flag is set before launching, so rapid repeated taps cannot
                                // start a second request.
                                listenedSent.value = true
                                // The coroutine runs in the composition's scope, so the request is
                                // cancelled if this row leaves composition.
                                scope.launch { markListenedRemotely(media, message) }
                            }
                        }
                        VoiceNote(
                            att = att,
                            modifier = Modifier,
                            listened = listened,
                            onPlayStarted = onPlay,
                            senderName = message.senderName,
                            senderAvatar = message.senderAvatar,
                            playbackKey = voiceKey(message.id, att.url),
                            senderId = message.senderId,
                        )
                    }
                    else -> {
                        // Contact attachments get their own card; any other non-image, non-video,
                        // non-audio kind falls through to FileRow.
                        if (isContactAttachment103(att)) {
                            ContactCardView103(
                                att = att,
                                upload = upload(att),
                                modifier = Modifier,
                            )
                        } else {
                            FileRow(
                                attachment = att,
                                upload = upload(att),
                                modifier = Modifier,
                            )
                        }
                    }
                }
            }
        }
    }

    // The viewer shows only while openIndex is non-null; every dismiss path sets it back to null.
    openIndex?.let { index ->
        val host = gallery
        if (host != null) {
            // An index outside images yields a null start key, which is still passed to the
            // gallery viewer.
            val startKey = images.getOrNull(index)?.let {
                GalleryItem.keyOf(message.id, it.url)
            }
            ChatGalleryViewer(message, startKey, host) { openIndex = null }
        } else {
            PhotoViewerDialog(
                images = images,
                start = index,
                onDismiss = { openIndex = null },
            )
        }
    }
    // The player dialog stays up until its dismiss callback clears openVideo.
    openVideo?.let { att ->
        VideoPlayerDialog(
            att = att,
            onDismiss = { openVideo = null },
        )
    }
}

/** Кольцо прогресса отправки на затемнённом круге. */
@Composable
private fun UploadRing(
    upload: Upload,
    modifier: Modifier = Modifier,
) {
    // A 52dp translucent black circle keeps the white ring readable over any photo or video frame.
    Box(
        modifier = modifier
            .size(52.dp)
            .background(Color.Black.copy(alpha = 0.50f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A null fraction means progress is unknown, so an indeterminate spinner is drawn instead
        // of a determinate arc.
        val fraction = upload.fraction
        if (fraction != null) {
            // The animation smooths jumps between progress updates and exists only while a
            // fraction is known.
            val animated by animateFloatAsState(targetValue = fraction, label = "upload")
            CircularProgressIndicator(
                progress = { animated },
                modifier = Modifier.size(38.dp),
                color = Color.White,
                strokeWidth = 3.dp,
                trackColor = Color.White.copy(alpha = 0.30f),
            )
        } else {
            CircularProgressIndicator(
                modifier = Modifier.size(38.dp),
                color = Color.White,
                strokeWidth = 3.dp,
            )
        }
    }
}

/**
 * Размер одиночного фото: с известным ratio — ширина MEDIA_WIDTH по ratio,
 * при ошибке загрузки — 240×120, пока грузится — 240×180.
 */
fun Modifier.singlePhotoSize(
    ratio: Float?,
    failed: Boolean,
): Modifier = then(
    when {
        // Height follows the ratio: with ratio 1.5 the box is 240dp wide and 240 / 1.5 = 160dp
        // tall. A known ratio wins even after a failed load.
        ratio != null -> Modifier.width(MEDIA_WIDTH).aspectRatio(ratio)
        // A failed load without a ratio gets a shorter 120dp placeholder than the 180dp used while
        // loading.
        failed -> Modifier.size(MEDIA_WIDTH, 120.dp)
        else -> Modifier.size(MEDIA_WIDTH, 180.dp)
    },
)

/**
 * Shows one photo or sticker, tracking its own loaded and failed state per url, learning an
 * unknown aspect ratio from the decoded image and overlaying a spinner, a retry icon or the upload
 * ring.
 */
@Composable
private fun SingleImage(
    attachment: Attachment,
    upload: Upload?,
    onOpen: () -> Unit,
    modifier: Modifier,
) {
    // A non-null result switches the tile to the sticker layout, with Fit scaling, a sticker
    // description and no plate.
    val sticker = builtinSticker116(attachment)
    // Ratio derived from the attachment's own width and height; it is null when they are not
    // usable, which enables learning from the loaded image.
    val known = remember(attachment.width, attachment.height) {
        MediaRules.bubbleRatio(attachment.width, attachment.height)
    }
    val context = LocalContext.current
    // Без width/height у вложения ratio берём из PhotoRatioStore, а узнанный
    // при загрузке — сохраняем туда.
    val ratio = remember(attachment.url) {
        // Held per url; the attachment's own ratio takes precedence over the stored one.
        mutableStateOf(known ?: PhotoRatioStore.get(context, attachment.url))
    }
    // Reset whenever the url changes, so a new image starts in the loading state.
    val failed = remember(attachment.url) { mutableStateOf(false) }
    // Фон-плашка — цвет текста с прозрачностью 0.12.
    val plateColor = LocalContentColor.current.copy(alpha = 0.12f)
    // The size modifier is chosen before the Box so that both the tap target and the placeholder
    // already have their final size while loading.
    val sizeModifier = when {
        // Стикер — квадрат 192dp без фона.
        sticker != null ->
            Modifier.size(192.dp).testTag("sticker-message116")
        else ->
            Modifier.singlePhotoSize(ratio.value, failed.value)
                .clip(MEDIA_SHAPE)
                .background(plateColor)
    }
    // The tap opens the viewer in every state, including while loading or after a failed load.
    Box(
        modifier = modifier.then(sizeModifier)
            .quickTap("Открыть фото", onOpen),
        contentAlignment = Alignment.Center,
    ) {
        // Пока фото грузится, поверх плейсхолдера показываем лоадер.
        val loaded = remember(attachment.url) { mutableStateOf(false) }
        // Both SingleImage and AlbumTile load the same preview model built from the attachment.
        val previewModel = rememberBubbleImageModel(expressionPreview116(attachment))
        // Screen readers hear the sticker title, "GIF" or the generic media label, in that order
        // of precedence.
        val contentDescription = when {
            sticker != null -> "Стикер: " + sticker.title
            isGifAttachment116(attachment) -> "GIF"
            else -> MediaRules.label(attachment)
        }
        AsyncImage(
            model = previewModel,
            contentDescription = contentDescription,
            modifier = Modifier.matchParentSize(),
            onState = { state ->
                when (state) {
                    is AsyncImagePainter.State.Success -> {
                        loaded.value = true
                        // intrinsicSize is the decoded image size reported by the painter.
                        val size = state.painter.intrinsicSize
                        // intrinsicSize бывает Unspecified или нулевым — на него не делим.
                        if (known == null &&
                            size != Size.Unspecified &&
                            size.width > 0f &&
                            size.height > 0f
                        ) {
                            // Example: a decoded 1200×800 image gives 1.5, which resizes the tile
                            // at once and is stored for the next bubble with the same url.
                            val learned = size.width / size.height
                            ratio.value = learned
                            PhotoRatioStore.put(context, attachment.url, learned)
                        }
                        // Clearing failed on success lets a later successful load remove the
                        // download icon and the short placeholder.
                        failed.value = false
                    }
                    is AsyncImagePainter.State.Error -> failed.value = true
                    else -> Unit
                }
            },
            contentScale = if (sticker != null) ContentScale.Fit else ContentScale.Crop,
        )
        // The small spinner is hidden while an upload ring is shown, so the tile never carries two
        // progress indicators.
        if (!loaded.value && !failed.value && upload == null) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = LocalContentColor.current,
                strokeWidth = 2.dp,
            )
        }
        // Success clears this flag, so the icon disappears once a later load succeeds.
        if (failed.value) {
            Icon(
                imageVector = EditorIcons.Download,
                contentDescription = "Загрузить фото",
                Modifier.size(28.dp),
            )
        }
        // Drawn last, so the ring sits above the image and any icon.
        if (upload != null) UploadRing(upload)
    }
}

/** Альбом из 2–4 плиток с «+N» для оставшихся фото. */
@Composable
private fun ImageAlbum(
    images: List<Attachment>,
    upload: (Attachment) -> Upload?,
    onOpen: (Int) -> Unit,
    modifier: Modifier,
) {
    // At most four tiles are drawn; the images beyond that are only counted in the "+N" overlay.
    val shown = images.take(4)
    // The overlay count comes from MediaRules.albumExtra based on the total number of images.
    val extra = MediaRules.albumExtra(images.size)
    Column(
        modifier = modifier.widthIn(max = MEDIA_WIDTH).fillMaxWidth().clip(MEDIA_SHAPE),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // chunked(2) yields rows of two; index = rowIndex * 2 + colIndex, so row 1, column 0 opens
        // image 2.
        shown.chunked(2).forEachIndexed { rowIndex, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                row.forEachIndexed { colIndex, att ->
                    val index = rowIndex * 2 + colIndex
                    key(att.url) {
                        AlbumTile(
                            attachment = att,
                            contentDescription = "${MediaRules.label(att)} ${index + 1} из ${images.size}",
                            remaining = if (index == shown.lastIndex) extra else 0,
                            upload = upload(att),
                            onOpen = { onOpen(index) },
                            modifier = Modifier.weight(1f).aspectRatio(1f),
                        )
                    }
                }
                // With three images the second row has one tile, and the spacer keeps it at half
                // width instead of stretching it.
                if (row.size == 1) Spacer(Modifier.weight(1f)) // непарная нижняя плитка
            }
        }
    }
}

/**
 * One square album cell: a cropped preview, a retry icon on error, an optional "+N" overlay and an
 * optional upload ring.
 */
@Composable
private fun AlbumTile(
    attachment: Attachment,
    contentDescription: String,
    remaining: Int,
    upload: Upload?,
    onOpen: () -> Unit,
    modifier: Modifier,
) {
    val failed = remember(attachment.url) { mutableStateOf(false) }
    Box(
        modifier = modifier
            .background(LocalContentColor.current.copy(alpha = 0.12f))
            .quickTap("Открыть фото", onOpen),
        contentAlignment = Alignment.Center,
    ) {
        val previewModel = rememberBubbleImageModel(expressionPreview116(attachment))
        AsyncImage(
            model = previewModel,
            contentDescription = contentDescription,
            modifier = Modifier.matchParentSize(),
            onState = { failed.value = it is AsyncImagePainter.State.Error },
            contentScale = ContentScale.Crop,
        )
        if (failed.value) {
            Icon(
                imageVector = EditorIcons.Download,
                contentDescription = "Загрузить фото",
                Modifier.size(28.dp),
            )
        }
        // The darkening layer and the count are drawn above the image but beneath the upload ring.
        if (remaining > 0) {
            Box(
                modifier = Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.54f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "+$remaining",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
        }
        if (upload != null) UploadRing(upload)
    }
}

/** Модель кадра-превью видео и его длительность. */
@Composable
fun rememberVideoFrame(att: Attachment): VideoFrame {
    val context = LocalContext.current
    val frames = rememberChatMedia().videoFrames()
    // Local attachments have no remote url, so the effect below returns at once and only the file
    // decoder path is used.
    val fullUrl = if (att.isLocal) {
        null
    } else {
        AppConfig.mediaUrl(att.url)
    }
    // Серверное превью (thumbUrl), если есть.
    val thumbUrl = if (att.isLocal) {
        null
    } else {
        AppConfig.mediaUrl(att.thumbUrl)
    }
    // Синхронная проверка кеша до первого рендера.
    val state = remember(fullUrl, frames) { mutableStateOf(fullUrl?.let { frames.cached(it) }) }

    // The steps run in order: a confirmed file stops the effect, a disk hit is used, a server
    // thumbnail or any partial state stops the effect, and only then is the frame fetched with
    // frames.get.
    LaunchedEffect(fullUrl, thumbUrl, frames) {
        val url = fullUrl ?: return@LaunchedEffect

        // Уже подтверждённо в кеше — ничего не делаем.
        if (state.value?.file != null) return@LaunchedEffect

        // В диск-кеше уже лежит — берём оттуда.
        val cachedNow = frames.cachedOnDisk(url)
        if (cachedNow != null) {
            // A disk hit is enough; no thumbnail or network fetch is attempted.
            state.value = cachedNow
            return@LaunchedEffect
        }

        // Превью есть на сервере — Coil покажет его сам, полный файл не грузим.
        if (thumbUrl != null || state.value != null) return@LaunchedEffect

        // Иначе берём кадр через frames.get.
        state.value = frames.get(url)
    }

    // Длительность — из вложения, иначе из кадра.
    val effectiveDurationMs = att.durationMs ?: state.value?.durationMs

    // A local path wins over every remote source, so a video that is still uploading previews from
    // the device file.
    val localPath = att.localPath
    val request: Any? = when {
        // Локальный файл: кадр на 1-й секунде берём прямо из файла.
        localPath != null -> {
            // The request is remembered per path, so recompositions do not rebuild it and decode
            // the frame again.
            remember(localPath) {
                ImageRequest.Builder(context)
                    .data(File(localPath))
                    .decoderFactory(VideoFrameDecoder.Factory())
                    .videoFrameMillis(1000L)
                    .build()
            }
        }
        // Иначе — кадр из кеша, затем серверное превью.
        state.value?.file     != null -> state.value?.file
        // When there is no cached file yet, the thumbnail url itself is handed to Coil as the
        // model.
        thumbUrl              != null -> thumbUrl
        else                          -> null
    }

    // A null model tells VideoPreview to draw only the dark background and the play icon.
    return VideoFrame(request, effectiveDurationMs)
}

@Composable
private fun VideoPreview(
    attachment: Attachment,
    upload: Upload?,
    onOpen: () -> Unit,
    modifier: Modifier,
) {
    // Shows a cropped video frame with a play icon, or an upload ring in its place, plus a
    // duration badge.
    val frame = rememberVideoFrame(attachment)
    val request = frame.model
    // The caption is used both as the visible duration text and as the play icon's description.
    val caption = MediaRules.videoCaption(frame.durationMs)
    val videoRatio = MediaRules.bubbleRatio(attachment.width, attachment.height)
    // С известным ratio — в пределах 240×300, иначе — полоса высотой 150dp.
    val previewSize = if (videoRatio != null) {
        // Example: ratio 0.5 at width 240dp would need 480dp, so the 300dp height cap limits it to
        // 150×300.
        Modifier.sizeIn(maxWidth = MEDIA_WIDTH, maxHeight = 300.dp).aspectRatio(videoRatio)
    } else {
        // Without a known ratio the preview fills the width up to 240dp at a fixed 150dp height.
        Modifier.widthIn(max = MEDIA_WIDTH).fillMaxWidth().height(150.dp)
    }
    Box(
        modifier = modifier
            .then(previewSize)
            .clip(MEDIA_SHAPE)
            .background(Color.Black.copy(alpha = 0.87f))
            .quickTap("Открыть видео", onOpen),
        contentAlignment = Alignment.Center,
    ) {
        // The 0.25 dim layer is added only over a real frame, so the play icon stays readable on
        // bright frames.
        if (request != null) {
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            Box(modifier = Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.25f)))
        }
        // На время аплоада ▶ скрыт — вместо него кольцо.
        if (upload != null) {
            // The upload ring replaces the play icon, so there is nothing to open visually while
            // sending.
            UploadRing(upload)
        } else {
            Icon(
                imageVector = XionIcons.playCircleFill,
                contentDescription = caption,
                Modifier.size(54.dp),
                tint = Color.White,
            )
        }
        // Плашка длительности, скрытая от озвучки.
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(8.dp)
                .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp)
                .clearAndSetSemantics { },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge's semantics are cleared, so screen readers hear the duration only once,
            // from the play icon.
            Icon(XionIcons.videocam, null, Modifier.size(16.dp), Color.White)
            Spacer(Modifier.width(4.dp))
            Text(caption, color = Color.White, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** Строка файла: тап скачивает и открывает файл, во время загрузки — спиннер. */
@Composable
private fun FileRow(
    attachment: Attachment,
    upload: Upload?,
    modifier: Modifier,
) {
    // Shows a file as a row with an icon or spinner, the name and the size; a tap downloads and
    // opens the file, and errors appear in a local snack popup.
    val context = LocalContext.current
    val media = rememberChatMedia()
    val opener = media.fileOpener()
    // Set of urls currently being downloaded by the file opener; membership drives the busy
    // spinner.
    val downloading by opener.downloading.collectAsStateWithLifecycle()
    // Local files are never considered busy, since they do not go through the downloader.
    val busy = !attachment.isLocal && attachment.url in downloading
    val scope = rememberCoroutineScope()
    // One snack state per row, remembered for the life of this composable.
    val snack = remember { MediaSnackState() }
    val tint = LocalContentColor.current

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The busy value captured here is read from the current composition, so the guard follows
        // the downloading set.
        val open = {
            // Повторный тап во время загрузки игнорируем.
            if (!busy) {
                scope.launch { openFileAttachment(opener, context, attachment, snack) }
            }
        }
        Row(
            modifier = Modifier
                .widthIn(max = MEDIA_WIDTH)
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(8.dp))
                .quickTap("Открыть файл", open)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Priority: a known upload fraction draws an arc, an idle remote file or a local
                // file outside an upload draws the file icon, and everything else spins.
                val fraction = upload?.fraction
                when {
                    fraction != null -> {
                        // Кольцо в цвет текста чата, а не белое, как у UploadRing.
                        val animated by animateFloatAsState(
                            targetValue = fraction,
                            label = "upload",
                        )
                        CircularProgressIndicator(
                            progress = { animated },
                            modifier = Modifier.size(22.dp),
                            color = tint,
                            strokeWidth = 2.dp,
                            trackColor = tint.copy(alpha = 0.25f),
                        )
                    }
                    // An upload without a fraction falls to the else branch and spins
                    // indeterminately.
                    !busy && upload == null -> {
                        Icon(
                            imageVector = XionIcons.insertDriveFileOutlined,
                            contentDescription = null,
                            tint = tint,
                        )
                    }
                    else -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = tint,
                            strokeWidth = 2.dp,
                        )
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                // "Файл" is shown when displayName returns null for the attachment's name.
                Text(
                    text = MediaRules.displayName(attachment.name) ?: "Файл",
                    color = tint,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // An empty size label hides the second line entirely rather than leaving a blank
                // gap.
                val sizeLabel = RuFormats.fileSize(attachment.size)
                if (sizeLabel.isNotEmpty()) {
                    Text(
                        text = sizeLabel,
                        color = tint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Placed inside the Box so the popup anchors to this row.
        MediaSnackPopup(snack)
    }
}

/** Tells the server the voice message was listened to; a failure leaves it for the next play. */
private suspend fun markListenedRemotely(media: ChatMediaEntryPoint, message: ChatMessage) {
    // CancellationException is rethrown so that leaving composition still cancels cleanly; any
    // other exception is only logged with its class name.
    try {
        media.messages().markListened(message.chatId, message.id)
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        android.util.Log.w("XionVoice", "listened: ${e.javaClass.simpleName}")
    }
}
