package ru.garsario.garsario.feature.chats.ui.media.attach

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.InputStream
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.OutboxFiles
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.MediaTexts
import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia
import ru.garsario.garsario.feature.chats.ui.media.common.fileProviderUri
import ru.garsario.garsario.feature.chats.ui.media.editor.CaptionPlan
import ru.garsario.garsario.feature.chats.ui.media.editor.EditorPhoto
import ru.garsario.garsario.feature.chats.ui.media.editor.ImageRender
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoEditorSession
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoQuality
import ru.garsario.garsario.feature.chats.ui.media.prep.ImagePrep
import ru.garsario.garsario.feature.chats.ui.media.prep.Media3VideoCompressor
import ru.garsario.garsario.feature.chats.ui.media.prep.MediaPrepFiles
import ru.garsario.garsario.feature.chats.ui.media.prep.VideoCompressLock
import ru.garsario.garsario.feature.chats.ui.media.prep.VideoInput
import ru.garsario.garsario.feature.chats.ui.media.prep.VideoPreparer
import ru.garsario.garsario.feature.chats.ui.media.prep.probeVideo

/**
 * Подготовка вложений для композера: снимки камеры и выбранные фото идут
 * через редактор пачки, видео — через [VideoPreparer] (сжатие, как есть или
 * диалог «слишком тяжёлое»), файлы и контакты — документом. Готовое
 * «удерживается» в [OutboxFiles] и уходит композеру событием [AttachEvent.Ready].
 */
@HiltViewModel
class AttachViewModel @Inject constructor(
    /** Контекст для FileProvider и чтения видео. */
    @ApplicationContext private val context: Context,
    /** Куда «удержаны» файлы черновиков (`stash`). */
    private val outbox: OutboxFiles,
    /**
     * Пережившее смерть процесса состояние: путь открытого под запись файла
     * камеры ([KEY_CAPTURE]).
     */
    private val savedState: SavedStateHandle,
) : ViewModel() {

    /** Текущее сжатие видео; одновременно идёт не больше одного. */
    private var videoJob: Job? = null

    /** Временные файлы подготовки медиа. */
    private val files = MediaPrepFiles(context)

    /** Компрессор видео на Media3. */
    private val compressor = Media3VideoCompressor(context)

    // ── состояние UI ────────────────────────────────────────────────────────
    //  Счётчик задач «в работе»: каждая [work] прибавляет единицу и снимает
    //  её по завершении. UI показывает занятость при значении > 0.
    private val _busy = MutableStateFlow(0)
    val busy: StateFlow<Int> = _busy.asStateFlow()

    // ── процент сжатия видео ────────────────────────────────────────────────
    //  null — сжатие не идёт; 0…100 — прогресс сжатия.
    private val _videoProgress = MutableStateFlow<Int?>(null)
    val videoProgress: StateFlow<Int?> = _videoProgress.asStateFlow()

    /** Разовые диалоги (слишком большой файл / тяжёлое видео); null — не показаны. */
    private val _dialog = MutableStateFlow<AttachDialog?>(null)
    val dialog: StateFlow<AttachDialog?> = _dialog.asStateFlow()

    /**
     * Разовые события для композера (вставить готовое / снэкбар). Канал с
     * неограниченным буфером, чтобы события не терялись.
     */
    private val _events = Channel<AttachEvent>(capacity = Channel.UNLIMITED)
    val events: Flow<AttachEvent> = _events.receiveAsFlow()

    /** Открытый редактор пачки фото; null — закрыт. */
    var editor: PhotoEditorSession? by mutableStateOf(null)
        private set

    /** Сквозной счётчик идентов в пределах жизни VM — уникальность в пачке. */
    private var nextPhotoId = 1L

    init {
        // Чистка старых временных файлов — на IO; сбой чистки не мешает работе.
        viewModelScope.launch(Dispatchers.IO) { runCatching { files.cleanupOld() } }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Захват с камеры: файл → Uri → редактор (фото) / видео
    // ════════════════════════════════════════════════════════════════════════

    /** Открытый под запись снимка файл; null — создать не удалось. */
    fun newCaptureFile(video: Boolean): File? {
        return try {
            val file = files.newCapture(if (video) "video" else "photo", if (video) "mp4" else "jpg")
            // The path is stored in SavedStateHandle so the camera result can still find the file
            // if the process is killed while the camera app is open.
            savedState[KEY_CAPTURE] = file.path
            file
        } catch (exception: Exception) {
            // Сбой создания файла не должен уносить процесс.
            savedState.remove<String>(KEY_CAPTURE)
            null
        }
    }

    /**
     * Uri снимка для камеры: файл открывается под запись, в [savedState]
     * запоминается его путь. При любом сбое открытое убирается [dropCapture].
     */
    fun newCapture(video: Boolean): Uri? =
        try {
            // fileProviderUri may throw after the file is already created; the catch below removes
            // both the file and the key.
            newCaptureFile(video)?.let { file -> context.fileProviderUri(file) }
        } catch (exception: Exception) {
            // Файл открыт, но Uri не получен — убираем и файл, и запомненный путь.
            dropCapture()
            null
        }

    /** Снять открытое под снимок: камера отменена или не запустилась. */
    fun dropCapture() {
        savedState.remove<String>(KEY_CAPTURE)?.let(::File)?.delete()
    }

    /** Ответ камеры-фото: кадр лёг в нужный файл либо снимок отменён. */
    fun onPhotoCaptured(done: Boolean) {
        // The key is removed before the checks, so a repeated callback finds nothing and returns.
        // With no stored path there is no file to handle.
        val file = savedState.remove<String>(KEY_CAPTURE)?.let(::File) ?: return
        // An empty file is treated like a cancelled shot and deleted.
        if (done && file.exists() && file.length() > 0) {
            // ownedPath marks the file as belonging to this view model, so cancelling the editor
            // or clearing the view model deletes it.
            openEditor(listOf(EditorPhoto(id = nextPhotoId++, source = Uri.fromFile(file), ownedPath = file.path)))
        } else {
            file.delete()
        }
    }

    /** Ответ камеры-видео: ролик лёг в нужный файл либо пришёл Uri результата. */
    fun onVideoCaptured(result: CaptureResult) {
        val saved = savedState.remove<String>(KEY_CAPTURE)?.let(::File)
        if (!result.ok) {
            saved?.delete()
            return
        }
        val input =
            when {
                // Our own file wins only if the camera actually wrote bytes into it. An empty file
                // means the clip, if any, came back through the result Uri.
                saved?.exists() == true && saved.length() > 0 -> VideoInput.Local(saved)

                result.data != null -> {
                    // Камера вернула ролик через Uri результата, а не в наш файл.
                    saved?.delete()
                    VideoInput.Picked(result.data)
                }

                else -> {
                    saved?.delete()
                    return
                }
            }
        // The captured file is passed as cleanup, so it is removed if it never becomes an
        // attachment.
        startVideo(input, null, (input as? VideoInput.Local)?.file)
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Пикер → редактор (фото) / видео
    // ════════════════════════════════════════════════════════════════════════

    /** Photo Picker → редактор пачки: выбранное встаёт хвостом ленты. */
    fun onPhotosPicked(uris: List<Uri>) {
        if (uris.isEmpty()) return
        openEditor(uris.map { uri -> EditorPhoto(id = nextPhotoId++, source = uri) })
    }

    /** Открыть редактор (или долить в открытый) новые фото хвостом ленты. */
    private fun openEditor(photos: List<EditorPhoto>) {
        (editor ?: PhotoEditorSession().also { editor = it }).add(photos)
    }

    /** Закрыть редактор «Отмена»: снятые камерой файлы удаляются. */
    fun closeEditor() {
        val closing = editor ?: return
        editor = null
        dropOwned(closing.photos.toList())
    }

    /** «Отправить»: фото готовятся и с подписями по [CaptionPlan] уходят в [AttachEvent.Send], редактор закрывается. */
    fun sendEditor() {
        val open = editor ?: return
        // The editor is closed first, and its photos are copied with toList. Preparation then
        // works on a fixed list while the UI is already closed.
        editor = null
        val photos = open.photos.toList()
        val quality = PhotoQuality.of(open.hd)
        if (photos.isNotEmpty()) {
            work {
                // Photos that fail to prepare are skipped. If all of them fail, no Send event is
                // sent.
                val ready = photos.mapNotNull { photo -> photo.prepareEdited(quality)?.let { it to photo.caption } }
                if (ready.isNotEmpty()) emit(AttachEvent.Send(CaptionPlan.plan(ready).map { OutgoingMedia(it.items, it.text) }))
            }
        }
    }

    /**
     * Подготовить фото из редактора в [Attachment]. С правками — рендер в
     * WebP; без правок GIF уходит как есть, остальное — через [preparePhoto].
     * `null` → подготовить не вышло.
     */
    private suspend fun EditorPhoto.prepareEdited(quality: PhotoQuality): Attachment? {
        val owned = ownedPath?.let(::File)
        // Each call opens a fresh stream, because isGif, rendering and conversion each consume
        // their own.
        val openSource: () -> InputStream = { owned?.inputStream() ?: files.open(source) }
        // Метаданные нужны только для выбранного в пикере; у снятого камерой их нет.
        val meta =
            if (owned == null) {
                withContext(Dispatchers.IO) { files.info(source) }
            } else {
                null
            }
        val name = MediaRules.photoName(meta?.name, System.currentTimeMillis())
        if (edits.isEmpty()) {
            // A GIF with no edits is kept byte for byte. If keeping it fails, the photo falls
            // through to WebP conversion instead of being dropped.
            if (isGif(openSource)) keepGif(owned, source, meta)?.let { return it }
            return preparePhoto(
                open = openSource,
                name = name,
                fallback = owned,
                // Uri как запасной источник — только для выбранного в пикере.
                fallbackUri = source.takeIf { ownedPath == null },
                fallbackName = meta?.name,
                quality = quality,
            )
        }
        // Правленое уходит всегда в WebP.
        val out = files.newTemp("photo", "webp")
        // Rendering is CPU work, so it runs on Default rather than IO.
        val ok = withContext(Dispatchers.Default) { ImageRender.render(openSource, edits, out.path, quality.maxSide) }
        if (!ok) {
            out.delete()
            return null
        }
        return out.keep(name, MediaRules.Kind.Image, "image/webp")
    }

    /** GIF ли исходник: по сигнатуре в начале потока, на IO. */
    private suspend fun isGif(open: () -> InputStream): Boolean =
        withContext(Dispatchers.IO) {
            runCatching {
                open().use { stream ->
                    val head = ByteArray(4)
                    // A single read that returns fewer than four bytes counts as "not GIF", as
                    // does any exception.
                    stream.read(head) == head.size && String(head, Charsets.US_ASCII) == "GIF8"
                }
            }.getOrDefault(false)
        }

    /**
     * «Удержать» GIF как есть, без перекодирования в WebP (анимация бы
     * потерялась). Любой сбой — null, тогда фото уходит обычным путём.
     */
    private suspend fun keepGif(
        owned: File?,
        source: Uri,
        meta: MediaPrepFiles.Info?,
    ): Attachment? {
        val kept =
            try {
                withContext(Dispatchers.IO) { owned ?: files.copyToTemp(source, "gif") }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the job still stops; any other failure gives null,
                // and the caller falls back to the ordinary photo path.
                throw cancelled
            } catch (recoverable: Exception) {
                null
            }
        if (kept == null) return null
        val name = MediaRules.photoName(meta?.name, System.currentTimeMillis(), "gif")
        return kept.keep(name, MediaRules.Kind.Image, "image/gif")
    }

    /** Удалить файлы снятых камерой фото. */
    private fun dropOwned(photos: List<EditorPhoto>) {
        photos.mapNotNull(EditorPhoto::ownedPath).forEach { path ->
            // Сбой удаления не уносит процесс.
            runCatching { File(path).delete() }
        }
    }

    override fun onCleared() {
        // VM уходит с открытым редактором — убираем снятые камерой файлы.
        editor?.let { dropOwned(it.photos.toList()) }
        // Jobs in viewModelScope are cancelled after this, and their finally blocks clean up their
        // own temp files.
        editor = null
    }

    /** Выбранное в пикере видео: размер известен — сразу к сжатию. */
    fun onVideoPicked(uri: Uri?) {
        uri ?: return
        viewModelScope.launch {
            // Метаданные (размер, имя, MIME) — на IO.
            val meta = withContext(Dispatchers.IO) { files.info(uri) }
            // A picked video with a known size goes straight to compression. With an unknown size
            // it is copied first, and the copy's length is used.
            val pickedSize = meta.size
            if (pickedSize != null) {
                startVideo(VideoInput.Picked(uri), meta.name, cleanup = null, knownSize = pickedSize, mime = meta.mime)
            } else {
                work {
                    // Размер неизвестен — копируем ролик, чтобы его узнать.
                    val copy =
                        try {
                            withContext(Dispatchers.IO) { files.copyToTemp(uri, "mp4") }
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (recoverable: Exception) {
                            snack(MediaTexts.error("не удалось прочитать видео"))
                            return@work
                        }
                    // The copy is both the input and the cleanup target, so it is deleted unless
                    // it is kept.
                    startVideo(VideoInput.Local(copy), meta.name, copy, copy.length(), meta.mime)
                }
            }
        }
    }

    /**
     * «Отправить контакт»: контакт уходит файлом vCard с метаданными контакта.
     * Файл строится и «удерживается» на IO.
     */
    internal fun onContactConfirmed(contact: SelectedContact103) {
        work {
            val file = withContext(Dispatchers.IO) {
                files.newTemp("contact", "vcf").also { it.writeBytes(contact.vcard().toByteArray(Charsets.UTF_8)) }
            }
            val attachment = file.keep("Контакт.vcf", MediaRules.Kind.File, "text/vcard")
            emit(AttachEvent.Ready(listOf(contactAttachmentMetadata110(contact, attachment))))
        }
    }

    /** Файл-пикер (любой mime): выбранное уходит документом. */
    fun onFilePicked(uri: Uri?) {
        uri ?: return
        work {
            // Метаданные (размер/имя/MIME) — на IO.
            val meta = withContext(Dispatchers.IO) { files.info(uri) }
            val pickedSize = meta.size
            // 24_117_248 bytes is 23 × 1024 × 1024. This early check covers only a size the
            // provider reports. When the size is null, the same ceiling is enforced during the
            // copy below.
            if (pickedSize != null && pickedSize > 24_117_248L) {
                // An oversized file opens a dialog instead of a snackbar and is never copied.
                _dialog.value = AttachDialog.FileTooBig(pickedSize)
                return@work
            }
            val name = MediaRules.fileName(meta.name, meta.mime, System.currentTimeMillis())
            // Копирование — диск, на IO; потолок размера проверяется по ходу копирования.
            val path =
                try {
                    withContext(Dispatchers.IO) {
                        // The extension comes from the built name; a name with no dot gives an
                        // empty extension.
                        files.copyToTemp(uri, name.substringAfterLast('.', ""), 24_117_248L)
                    }
                } catch (cancelled: CancellationException) {
                    // This catch uses the same CancellationException type as coroutine
                    // cancellation, so it is rethrown here rather than being turned into a "cannot
                    // read" snackbar by the generic catch.
                    throw cancelled
                } catch (overload: MediaPrepFiles.TooBigException) {
                    _dialog.value = AttachDialog.FileTooBig(overload.bytes)
                    return@work
                } catch (recoverable: Exception) {
                    snack(MediaTexts.error("не удалось прочитать файл"))
                    return@work
                }
            val attachment = path.keep(name, MediaRules.Kind.File, meta.mime)
            emit(AttachEvent.Ready(listOf(attachment)))
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Видео: сжатие → вложение / как есть / диалог
    // ════════════════════════════════════════════════════════════════════════

    /** Запустить подготовку видео; размер локального файла берётся с диска. */
    private fun startVideo(
        input: VideoInput,
        originalName: String?,
        cleanup: File?,
        knownSize: Long? = null,
        mime: String? = null,
    ) {
        // knownSize wins. For a Uri input without it, the size stays null.
        val original = knownSize ?: (input as? VideoInput.Local)?.file?.length()
        work { startCompression(input, originalName, cleanup, original, mime) }
    }

    /**
     * Сжать видео через [VideoPreparer]: он решает, уйдёт ли видео как есть,
     * сжатым или окажется слишком тяжёлым (тогда — диалог).
     */
    private fun startCompression(
        input: VideoInput,
        originalName: String?,
        cleanup: File?,
        size: Long?,
        mime: String?,
    ) {
        // A second video in this view model is refused, and its temp source (cleanup) is deleted
        // right away. Otherwise a copy made only to learn the size would stay on disk with no job
        // to remove it.
        if (videoJob?.isActive == true) {
            snack("Одно видео уже готовится — дождитесь, пожалуйста")
            cleanup?.delete()
            return
        }
        // The lock is shared beyond this view model. From here on it is held, and only the
        // invokeOnCompletion below releases it, whether the job finishes, fails or is cancelled.
        if (!VideoCompressLock.tryAcquire()) {
            // Компрессор занят другим экспортом.
            snack("Телефон сейчас готовит другое видео — попробуйте, пожалуйста, через минуту")
            cleanup?.delete()
            return
        }
        // Progress is set to 0 before launch, so the bar appears at once and the busy check above
        // sees a value.
        _videoProgress.value = 0
        val job = viewModelScope.launch {
            var result: Attachment? = null
            try {
                when (val r = VideoPreparer(compressor, { files.newTemp("video", "mp4") }).prepare(input, size, true) { _videoProgress.value = it }) {
                    is VideoPreparer.Result.TooHeavy -> {
                        _videoProgress.value = null
                        _dialog.value = AttachDialog.VideoTooHeavy(r.bytes)
                    }

                    is VideoPreparer.Result.AsIs -> result = keepVideo(input, originalName, false, mime)

                    is VideoPreparer.Result.Compressed -> result = keepVideo(VideoInput.Local(r.file), originalName, true, "video/mp4")
                }
                // TooHeavy leaves result null, so only the dialog is shown and no event is sent.
                result?.let { emit(AttachEvent.Ready(listOf(it))) }
            } catch (cancelled: CancellationException) {
                // Отмена (cancelVideo) — молча.
                throw cancelled
            } catch (failure: Exception) {
                // Любой сбой подготовки видео — мягкий отказ со снэкбаром.
                snack(MediaTexts.error("не удалось прочитать видео"))
            } finally {
                // Снимает полоску и при отмене/ошибке.
                _videoProgress.value = null
                // Временный файл-исходник убираем, если он не стал вложением.
                if (cleanup != null && result?.localPath != cleanup.path) cleanup.delete()
            }
        }
        // Замок освобождается по завершении корутины любым путём.
        job.invokeOnCompletion { VideoCompressLock.release() }
        videoJob = job
    }

    /** «x» на полоске: отменяет сжатие; чистку делает finally корутины. */
    fun cancelVideo() {
        // The bar is hidden at once, without waiting for the coroutine's finally to run.
        videoJob?.cancel()
        _videoProgress.value = null
    }

    /** Закрыть диалог без отправки. */
    fun dismissDialog() {
        _dialog.value = null
    }

    // ── фото: WebP → удержание, при отказе — оригинал ──────────────────────

    /**
     * Фото → WebP. Если перекодировать не вышло — уходит оригинал как есть
     * (снятый камерой файл или копия по Uri пикера), если он не пуст и не
     * больше потолка.
     */
    private suspend fun preparePhoto(
        open: () -> InputStream,
        name: String,
        fallback: File? = null,
        fallbackUri: Uri? = null,
        fallbackName: String? = null,
        quality: PhotoQuality = PhotoQuality.Standard,
    ): Attachment? {
        val out = files.newTemp("photo", "webp")
        val ok = withContext(Dispatchers.Default) { ImagePrep.synthesize(open, out.path, quality.maxSide, quality.quality) }
        if (ok) {
            return out.keep(name, MediaRules.Kind.Image, "image/webp")
        }
        out.delete()
        val original = withContext(Dispatchers.IO) {
            when {
                // The camera file is used as the original only while it still exists.
                fallback != null -> fallback.takeIf { it.exists() }
                fallbackUri != null -> runCatching {
                    // The temp extension comes from the picked name; no name or no dot gives
                    // "jpg".
                    files.copyToTemp(fallbackUri, fallbackName?.substringAfterLast('.', "jpg") ?: "jpg")
                }.getOrNull()
                else -> null
            }
        }
        if (original == null) return null
        // An empty original, or one over 23 MiB, is deleted and the photo is dropped.
        if (original.length() == 0L || original.length() > 24_117_248L) {
            original.delete()
            return null
        }
        return original.keep(fallbackName ?: original.name, MediaRules.Kind.Image, MediaRules.mimeFromName(fallbackName))
    }

    // ── видео: вход → копия → удержание ─────────────────────────────────────

    /** Уносит видео в outbox и дополняет [Attachment] длительностью и размерами кадра. */
    private suspend fun keepVideo(
        input: VideoInput,
        originalName: String?,
        compressed: Boolean,
        mime: String?,
    ): Attachment {
        // Разбор контейнера — на IO.
        val probe = withContext(Dispatchers.IO) { probeVideo(context, input) }
        val videoName = MediaRules.videoName(originalName, compressed, mime, System.currentTimeMillis())
        val moved = when (input) {
            // Локальный файл уходит как есть.
            is VideoInput.Local -> input.file
            // Видео по Uri копируется во временный файл на IO.
            is VideoInput.Picked -> withContext(Dispatchers.IO) {
                files.copyToTemp(input.uri, videoName.substringAfterLast('.', "mp4"))
            }
        }
        val attachment =
            moved.keep(
                videoName,
                MediaRules.Kind.Video,
                // Сжатое — всегда mp4; иначе переданный MIME или MIME по имени.
                if (compressed) "video/mp4" else mime ?: MediaRules.mimeFromName(videoName),
            )
        val (w, h) = probe.displaySize
        return attachment.copy(
            durationMs = probe.durationMs,
            width = w.takeIf { value -> value > 0 },
            height = h.takeIf { value -> value > 0 },
        )
    }

    // ── удержание: stash → размеры → Attachment ─────────────────────────────

    /**
     * Унести подготовленный файл в outbox (`stash`) и собрать [Attachment].
     * Размеры кадра считаются только для фото.
     */
    private suspend fun File.keep(
        name: String,
        kind: MediaRules.Kind,
        mime: String?,
    ): Attachment =
        withContext(Dispatchers.IO) {
            val held = outbox.stash(path, name)
            // stash вернул другой путь — исходник больше не нужен.
            if (held != path) delete()
            val decode =
                if (kind == MediaRules.Kind.Image) {
                    ImagePrep.sizeOf(File(held))
                } else {
                    null
                }
            Attachment(
                kind = kind.key,
                url = "file://$held",
                name = name,
                size = File(held).length().takeIf { it > 0 },
                mime = mime,
                width = decode?.first,
                height = decode?.second,
            )
        }

    // ── счётчик «в работе» ──────────────────────────────────────────────────

    /** Отметить задачу «в работе», прогнать [block], снять отметку. */
    private fun work(block: suspend () -> Unit) {
        // The counter is raised before launch, so the busy state is visible at once. The finally
        // lowers it even on failure or cancellation.
        _busy.update { slots -> slots + 1 }
        viewModelScope.launch {
            try {
                block()
            } finally {
                _busy.update { slots -> slots - 1 }
            }
        }
    }

    private fun emit(event: AttachEvent) {
        _events.trySend(event) // UNLIMITED: false лишь на закрытом канале
    }

    private fun snack(message: String) {
        emit(AttachEvent.Snack(message))
    }

    private companion object {
        /** Ключ пути открытого под запись файла камеры в [SavedStateHandle]. */
        const val KEY_CAPTURE = "media_capture_path"
    }
}
