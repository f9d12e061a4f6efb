/*
 * This view model runs a screen that records a short video and then shows it for review. It gets
 * camera and microphone permission, binds a CameraX preview and video capture to a private
 * lifecycle owner, and writes the recording to a file from StatusMedia. The finished file then
 * loops in an ExoPlayer until the user accepts it, retakes it or discards it. Every camera step
 * runs through enqueue, which runs suspend blocks one at a time under a single Mutex, so setup,
 * camera switching, start, stop and background changes never interleave. The UI reads state and
 * previewPlayer, sends taps and lifecycle calls in, and gets one-shot requests back on events.
 */
package ru.garsario.garsario.feature.statuses.ui.record

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.util.Size
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.toRoute
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import ru.garsario.garsario.app.nav.RecordVideoRoute
import ru.garsario.garsario.feature.statuses.media.RecordedVideoInbox
import ru.garsario.garsario.feature.statuses.media.StatusMedia
import ru.garsario.garsario.ui.power.observeCameraPreview118

/**
 * Запись видео для публикации статуса.
 *
 * Все операции с камерой идут через одну очередь [queue]. Начать запись можно,
 * только если [capture] уже не null, а он появляется только после bindToLifecycle.
 *
 * При уходе в фон отдаём камеру, при возврате открываем её заново.
 */
@HiltViewModel
class RecordVideoViewModel @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val media: StatusMedia,
    private val inbox: RecordedVideoInbox,
    savedState: SavedStateHandle,
) : ViewModel() {

    /** Лимит длительности в мс, передаётся через навигацию. */
    val maxDurationMs: Long =
        (runCatching { savedState.toRoute<RecordVideoRoute>() }.getOrNull()?.maxDurationSec
            ?: 30).coerceAtLeast(1) * 1000L

    /**
     * The single UI state. Both queued blocks and main-thread camera and player callbacks change
     * it through update.
     */
    private val _state = MutableStateFlow(RecordUiState())
    val state: StateFlow<RecordUiState> = _state.asStateFlow()

    /**
     * receiveAsFlow gives each event to only one collector, which suits one-shot actions. trySend
     * loses an event only when the buffer is full.
     */
    private val _events = Channel<RecordEvent>(Channel.BUFFERED)
    val events: Flow<RecordEvent> = _events.receiveAsFlow()

    /**
     * This is null while the camera view is shown. The old player is released before it is
     * replaced or cleared.
     */
    private val _previewPlayer = MutableStateFlow<ExoPlayer?>(null)
    val previewPlayer: StateFlow<ExoPlayer?> = _previewPlayer.asStateFlow()

    /** Все операции с камерой выполняются строго по очереди. */
    private val queue = Mutex()

    /**
     * The provider is cached after the first successful awaitInstance, so retries and reopens
     * reuse it.
     */
    private var provider: ProcessCameraProvider? = null
    /**
     * camIndex indexes into cameras, and openCamera refuses any index outside it.
     */
    private var cameras: List<CameraInfo> = emptyList()
    private var camIndex = 0
    private var preview: Preview? = null
    /**
     * This is non-null only between a successful bind in openCamera and the next releaseCamera.
     * start does nothing while it is null.
     */
    private var capture: VideoCapture<Recorder>? = null
    /**
     * The camera use cases are bound to this owner's lifecycle. Destroying it, together with
     * unbindAll, frees the camera.
     */
    private var owner: CameraOwner? = null
    /**
     * The view is kept so that a Preview built later in openCamera gets its surface provider at
     * once.
     */
    private var previewView: androidx.camera.view.PreviewView? = null

    /**
     * recordFile marks the current recording. The Finalize handler compares it with its own file,
     * so events from an older recording are not taken as an interruption.
     */
    private var recording: Recording? = null
    private var recordFile: File? = null
    /**
     * The Finalize event completes this with the saved path, or with null if the file was dropped.
     * stopRecording waits on it.
     */
    private var finalized: CompletableDeferred<String?>? = null
    private var ticker: Job? = null
    /**
     * This is set before any stop that this code starts, so the Finalize handler can tell a
     * requested stop from an interruption.
     */
    private var stopRequested = false

    /**
     * This is non-null only while ensurePermissions waits for the system dialog, so a result that
     * arrives at any other time is ignored.
     */
    private var permissionAnswer: CompletableDeferred<PermissionAnswer>? = null
    /**
     * This makes the settings dialog appear at most once for this view model.
     */
    private var settingsPrompted = false
    /**
     * This is set in onCleared. openCamera and the Finalize handler check it so that nothing is
     * bound or kept after teardown.
     */
    private var cleared = false

    /**
     * This is set at call time, outside the queue. An onForeground without an earlier onBackground
     * is therefore ignored.
     */
    private var sentToBackground = false
    /**
     * This is set only inside queued blocks, so it matches the state the queue has reached.
     * onInterrupted and enterPreview read it.
     */
    private var inBackground = false

    /** Запись, прерванная уходом в фон, ждёт решения. */
    private var pendingPath: String? = null

    init {
        // Because setup is queued first, a record tap or toggle made during setup waits until
        // setup has finished.
        enqueue { setup() }
    }

    fun onPermissionResult(answer: PermissionAnswer) {
        // If no request is waiting, this does nothing. A second completion of the same deferred is
        // also ignored.
        permissionAnswer?.complete(answer)
    }

    fun dismissSettingsDialog() {
        _state.update { it.copy(askSettings = false) }
    }

    /**
     * Запрашивает разрешения на камеру и микрофон. При «больше не спрашивать»
     * один раз предлагаем открыть настройки. Возвращает, можно ли продолжать.
     */
    private suspend fun ensurePermissions(): Boolean {
        // Both permissions are already granted, so no dialog is needed. A permissionBlocked flag
        // left from an earlier refusal is also cleared.
        if (hasPermissions()) {
            _state.update { it.copy(permissionBlocked = false) }
            return true
        }
        // The queue lock is still held while this waits for the answer. All other camera tasks
        // wait until the user responds.
        val answer = CompletableDeferred<PermissionAnswer>()
        permissionAnswer = answer
        _events.send(RecordEvent.RequestPermissions)
        val result = answer.await()
        permissionAnswer = null
        // The system state is checked again, so a granted answer with only one of the two
        // permissions still counts as a refusal.
        if (result.granted && hasPermissions()) {
            _state.update { it.copy(permissionBlocked = false) }
            return true
        }
        _state.update {
            it.copy(
                initializing = false,
                permissionBlocked = true,
                error = if (result.forever) {
                    "Доступ к камере и микрофону закрыт. Откройте настройки телефона " +
                        "и разрешите их — тогда сможете снять ролик."
                } else {
                    "Без доступа к камере и микрофону снять ролик не получится."
                },
            )
        }
        // A permanent refusal asks the UI once to offer the settings screen. dismissSettingsDialog
        // hides it.
        if (result.forever && !settingsPrompted) {
            settingsPrompted = true
            _state.update { it.copy(askSettings = true) }
        }
        return false
    }

    /**
     * Both camera and microphone are needed, because start always enables audio.
     */
    private fun hasPermissions(): Boolean = listOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
    ).all { permission ->
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Получает разрешения и провайдер камеры, выбирает камеру и открывает её.
     * Запускается только из очереди.
     */
    private suspend fun setup() {
        // On refusal, setup stops with permissionBlocked set. retryOpen, or goForeground seeing
        // that flag, runs setup again.
        if (!ensurePermissions()) return
        val providerInstance = try {
            // Coroutine cancellation is rethrown so that a cancelled scope is not reported to the
            // user as a camera fault.
            provider ?: ProcessCameraProvider.awaitInstance(context).also { provider = it }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "камера недоступна: ${e::class.java.simpleName}")
            showCameraError()
            return
        }
        // If reading the camera list fails, the user sees the general camera error rather than
        // "not found".
        cameras = try {
            providerInstance.availableCameraInfos
        } catch (e: Exception) {
            showCameraError()
            return
        }
        if (cameras.isEmpty()) {
            _state.update {
                it.copy(initializing = false, error = "Камера не найдена", permissionBlocked = false)
            }
            return
        }
        // The back camera is preferred. For [front, back] the index is 1; with no back camera it
        // falls back to 0.
        camIndex = cameras.indexOfFirst { it.lensFacing == CameraSelector.LENS_FACING_BACK }
            .takeIf { it >= 0 } ?: 0
        // canSwitch controls the switch button, and toggleCamera applies the same rule of at least
        // two cameras.
        _state.update { it.copy(canSwitch = cameras.size >= 2) }
        openCamera(camIndex)
    }

    /** Привязывает preview и video capture к камере с индексом [index]. */
    private fun openCamera(index: Int) {
        // With no provider, setup has not succeeded yet, so there is nothing to bind.
        val providerInstance = provider ?: return
        if (index !in cameras.indices || cleared) return
        // The previous binding, observer and owner are removed before the new use cases are built
        // and bound.
        releaseCamera()

        val newPreview = Preview.Builder().setResolutionSelector(PREVIEW_RESOLUTION).build()
        // If no view is attached yet, attachPreviewView connects the surface later.
        previewView?.let { newPreview.setSurfaceProvider(it.surfaceProvider) }

        // HD целевое качество Quality.HD, но FallbackStrategy.lowerQualityOrHigherThan
        // позволяет CameraX подобрать ближайшее подходящее, если HD недоступно.
        val newCapture = VideoCapture.withOutput(
            Recorder.Builder()
                .setQualitySelector(
                    QualitySelector.from(
                        Quality.HD,
                        FallbackStrategy.lowerQualityOrHigherThan(Quality.HD),
                    ),
                )
                .build(),
        )

        // Each open gets a fresh owner, moved to RESUMED before binding so the camera starts as
        // soon as it is bound.
        val lifecycleOwner = CameraOwner().apply { start() }
        val bound = try {
            providerInstance.bindToLifecycle(
                lifecycleOwner,
                cameras[index].cameraSelector,
                newPreview,
                newCapture,
            )
        } catch (e: Exception) {
            Log.w(TAG, "камера не открылась: ${e::class.java.simpleName}")
            // The failed owner is stored nowhere, so it is destroyed here.
            lifecycleOwner.destroy()
            showCameraError()
            return
        }

        // These fields are set only after bindToLifecycle succeeds, so a non-null capture always
        // means a bound camera.
        owner = lifecycleOwner
        preview = newPreview
        capture = newCapture
        watchCamera(bound)
        _state.update { it.copy(initializing = false, error = null, permissionBlocked = false) }
    }

    /**
     * Наблюдение за состоянием камеры: ошибка камеры вне записи показывается пользователю.
     */
    private var cameraState118: LiveData<CameraState>? = null
    private var cameraReadyWatch118: (() -> Unit)? = null
    /**
     * The LiveData and observer are kept as a pair so that releaseCamera can remove this exact
     * observer.
     */
    private var cameraWatch: Pair<LiveData<CameraState>, Observer<CameraState>>? = null

    private fun watchCamera(camera: androidx.camera.core.Camera) {
        val liveData = camera.cameraInfo.cameraState
        // The state is stored before refreshing, so the readiness watch follows the camera that
        // was just bound.
        cameraState118 = liveData
        refreshCameraReady118()
        // Errors while recording are not shown here. The Finalize event of the recording handles
        // that case.
        val observer = Observer<CameraState> { state ->
            if (state.error != null && state.type != CameraState.Type.OPEN &&
                !_state.value.recording
            ) {
                showCameraError()
            }
        }
        // observeForever is tied to no lifecycle, so the observer stays registered until
        // releaseCamera removes it.
        liveData.observeForever(observer)
        cameraWatch = liveData to observer
    }

    /** Освобождаем камеру и снимаем наблюдатель. */
    private fun releaseCamera() {
        // Stopping the readiness watch and dropping cameraState118 means the next refresh watches
        // no camera until watchCamera runs again.
        cameraReadyWatch118?.invoke()
        cameraReadyWatch118 = null
        cameraState118 = null
        cameraWatch?.let { (state, observer) -> state.removeObserver(observer) }
        cameraWatch = null
        preview?.setSurfaceProvider(null)
        // runCatching lets the rest of the teardown continue even if unbinding throws.
        runCatching { provider?.unbindAll() }
        owner?.destroy()
        owner = null
        preview = null
        // With capture cleared, start does nothing until a new openCamera succeeds.
        capture = null
    }

    private fun showCameraError() {
        _state.update {
            it.copy(
                initializing = false,
                permissionBlocked = false,
                error = "Не удалось включить камеру. Возможно, её занял звонок или другое " +
                    "приложение. Закройте его и попробуйте снова.",
            )
        }
    }

    /** Подключает PreviewView к preview камеры. */
    fun attachPreviewView(view: androidx.camera.view.PreviewView) {
        // This may be called before any camera is bound. The view is stored, and openCamera
        // attaches it later.
        previewView = view
        preview?.setSurfaceProvider(view.surfaceProvider)
        refreshCameraReady118()
    }

    fun detachPreviewView(view: androidx.camera.view.PreviewView) {
        // Only the view that is currently attached can detach itself, so a newer view is not cut
        // off when an older one is removed.
        if (previewView != view) return
        previewView = null
        preview?.setSurfaceProvider(null)
        refreshCameraReady118()
    }

    /**
     * Пересчитывает признак «камера готова» по состоянию камеры и потоку PreviewView.
     */
    private fun refreshCameraReady118() {
        // The previous watch is invoked before a new one is registered, so only one callback
        // writes cameraReady118.
        cameraReadyWatch118?.invoke()
        // observeCameraPreview118 returns a function that is stored here and called on the next
        // refresh or release. Its ready value is written to cameraReady118.
        cameraReadyWatch118 = observeCameraPreview118(
            cameraState118,
            previewView?.previewStreamState,
        ) { ready -> _state.update { it.copy(cameraReady118 = ready) } }
    }

    fun retryOpen() {
        // setup runs again from the start, including the permission check and the provider lookup.
        _state.update { it.copy(initializing = true, error = null) }
        enqueue { setup() }
    }

    fun toggleCamera() {
        // Switching is refused during a recording, so an active recording never loses its camera
        // this way.
        if (_state.value.recording || cameras.size < 2) return
        _state.update { it.copy(initializing = true) }
        // The index wraps around: with three cameras, index 2 becomes 0. The queued block reads
        // camIndex only when it runs, so two quick taps both open the latest index.
        camIndex = (camIndex + 1) % cameras.size
        enqueue { openCamera(camIndex) }
    }

    // ---- Жизненный цикл ----

    fun onBackground() {
        sentToBackground = true
        enqueue { goBackground() }
    }

    fun onForeground() {
        if (!sentToBackground) return
        sentToBackground = false
        enqueue { goForeground() }
    }

    private suspend fun goBackground() {
        // pause stops playback while away, and goForeground resumes it.
        inBackground = true
        _previewPlayer.value?.pause()

        if (_state.value.recording) {
            // Прерванную запись сохраняем, а не выбрасываем, к ней позже вернётся пользователь.
            val path = stopRecording(quiet = false)
            // The saved path waits in pendingPath, and goForeground asks the user about it. A
            // failed save has already shown a toast.
            if (path != null) pendingPath = path
        }
        // Освобождаем камеру.
        releaseCamera()
        // The loading state is set only when no preview is showing, because the camera is reopened
        // only in that case.
        if (_state.value.previewPath == null) {
            _state.update { it.copy(initializing = true) }
        }
    }

    private suspend fun goForeground() {
        inBackground = false
        // While reviewing a clip, the camera stays closed and only playback resumes.
        if (_state.value.previewPath != null) {
            // Превью уже открыто — продолжаем воспроизведение.
            _previewPlayer.value?.play()
            return
        }
        // After a refusal, setup asks for permission again instead of opening the camera directly.
        if (_state.value.permissionBlocked) {
            setup()
            return
        }
        // Переоткрываем ранее выбранную камеру.
        openCamera(camIndex)
        // The interrupted clip is offered through askPending. keepPending and dropPending resolve
        // it.
        val path = pendingPath ?: return
        pendingPath = null
        _state.update { it.copy(askPending = path) }
    }

    fun keepPending() {
        val path = _state.value.askPending ?: return
        _state.update { it.copy(askPending = null) }
        // enterPreview releases the camera that goForeground had just reopened.
        enqueue { enterPreview(path) }
    }

    fun dropPending() {
        val path = _state.value.askPending ?: return
        _state.update { it.copy(askPending = null) }
        // The camera stays open, so the user can record again at once.
        media.drop(path)
    }

    // ---- Запись ----

    fun onRecordButton() {
        // The flag is read at tap time. If a second tap comes before start finishes, it also
        // queues start, which returns because recording is already set.
        val currentlyRecording = _state.value.recording
        enqueue {
            if (currentlyRecording) stopAndPreview() else start()
        }
    }

    private suspend fun start() {
        val currentCapture = capture ?: return
        val current = _state.value
        // Starting is refused while recording, while a preview is shown, or while a Recording
        // object is still held.
        if (current.recording || current.previewPath != null || recording != null) return
        if (!hasPermissions()) return

        val file = media.newFile("rec", "mp4")
        val accepted = CompletableDeferred<Boolean>()
        val finished = CompletableDeferred<String?>()
        // The flag is reset for the new recording so that its Finalize can be recognised as an
        // interruption.
        stopRequested = false

        // The display rotation is applied so that the file's orientation matches the screen at the
        // moment recording starts.
        previewView?.display?.let { currentCapture.setTargetRotation(it.rotation) }

        val startedRecording = try {
            currentCapture.output
                .prepareRecording(context, FileOutputOptions.Builder(file).build())
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(context)) { event ->
                    when (event) {
                        is VideoRecordEvent.Start -> accepted.complete(true)
                        is VideoRecordEvent.Finalize -> {
                            // Finalize can arrive without Start when the start fails. Completing
                            // false ends the wait, and after Start this completion is ignored.
                            accepted.complete(false)
                            // A file with data but an error outside UNUSABLE is still kept as
                            // usable.
                            val usable = file.exists() && file.length() > 0 &&
                                !(event.hasError() && event.error in UNUSABLE)
                            if (!usable || cleared) media.drop(file)
                            val path = if (usable && !cleared) file.path else null
                            // stopRecording and start read this path, and a null path means the
                            // file was dropped.
                            finished.complete(path)
                            // Запись оборвалась не по нашей команде.
                            if (!stopRequested && recordFile == file && !cleared) {
                                // The check against recordFile skips the Finalize of a recording
                                // whose fields were already reset.
                                enqueue { onInterrupted(path) }
                            }
                        }
                        else -> Unit
                    }
                }
        } catch (e: Exception) {
            Log.w(TAG, "запись не началась: ${e::class.java.simpleName}")
            // The new empty file is removed, so a failed start leaves no file behind.
            media.drop(file)
            toast("Не получилось начать запись. Попробуйте ещё раз.")
            return
        }

        // These are set before the wait, so an early Finalize queues onInterrupted. That block
        // runs after start returns and sees the state start left.
        recording = startedRecording
        recordFile = file
        finalized = finished

        // Ожидание старта ограничено по времени. Без этого потерянное событие Start
        // навсегда заняло бы очередь работы с камерой.
        val started = withTimeoutOrNull(START_TIMEOUT_MS) { accepted.await() }
        if (started != true) {
            recording = null
            recordFile = null
            finalized = null
            // stopRequested is set so that a late Finalize from the closed recording does not
            // queue an interruption.
            stopRequested = true
            runCatching { startedRecording.close() }
            toast("Не получилось начать запись. Попробуйте ещё раз.")
            return
        }

        // elapsedRealtime keeps counting through device sleep and clock changes, so the limit is
        // measured on it.
        val startTime = SystemClock.elapsedRealtime()
        _state.update { it.copy(recording = true, elapsedMs = 0) }
        // The ticker runs outside the queue and ends as soon as recording becomes false. With a 30
        // s limit and 100 ms ticks, the stop is queued on the first tick at or after 30000 ms.
        ticker = viewModelScope.launch {
            while (_state.value.recording) {
                val elapsed = SystemClock.elapsedRealtime() - startTime
                _state.update { it.copy(elapsedMs = elapsed) }
                if (elapsed >= maxDurationMs) {
                    // Лимит длительности достигнут.
                    enqueue { stopAndPreview() }
                    break
                }
                delay(TICK_MS)
            }
        }
    }

    private suspend fun onInterrupted(path: String?) {
        // stopRecording clears recording before waiting for Finalize, so an interruption that
        // comes during a requested stop is ignored.
        if (recording == null) return // запись уже остановлена
        ticker?.cancel()
        ticker = null
        recording = null
        recordFile = null
        finalized = null
        _state.update { it.copy(recording = false) }
        if (path == null) {
            toast("Не удалось сохранить запись")
            return
        }
        // In the background, the clip is kept for goForeground's question rather than opened in a
        // preview.
        if (inBackground) {
            pendingPath = path
        } else {
            enterPreview(path)
        }
    }

    /** Возвращает путь к сохранённому файлу либо null, если сохранить не вышло. */
    private suspend fun stopRecording(quiet: Boolean): String? {
        val active = recording ?: return null
        // Both the Recording object and the UI flag are required. Otherwise there is nothing to
        // stop, and null is returned.
        if (!_state.value.recording) return null
        ticker?.cancel()
        ticker = null
        // stopRequested is set before stop, so the Finalize handler treats this stop as requested
        // and not as an interruption.
        stopRequested = true
        recording = null
        _state.update { it.copy(recording = false) }

        runCatching { active.stop() }
        // The wait for Finalize is limited to 10 s. On timeout, or when the file was dropped, the
        // path is null.
        val path = withTimeoutOrNull(FINALIZE_TIMEOUT_MS) { finalized?.await() }
        finalized = null
        recordFile = null
        if (path == null && !quiet) {
            toast("Не удалось сохранить запись")
        }
        return path
    }

    private suspend fun stopAndPreview() {
        // When saving fails, the camera stays open and no preview is shown.
        val path = stopRecording(quiet = false) ?: return
        enterPreview(path)
    }

    // ---- Отмена ----

    fun requestAbort() {
        // The confirmation dialog is shown only during a recording.
        if (_state.value.recording) {
            _state.update { it.copy(askAbort = true) }
        }
    }

    fun cancelAbort() {
        _state.update { it.copy(askAbort = false) }
    }

    fun confirmAbort() {
        _state.update { it.copy(askAbort = false) }
        // The launched coroutine waits for the queued cleanup to finish, so Close is sent only
        // after the file has been deleted.
        viewModelScope.launch {
            enqueue {
                // quiet is true because the user chose to discard the clip, so no failure toast is
                // shown.
                stopRecording(quiet = true)?.let { media.drop(it) }
                // stopRecording sets recordFile to null when it finishes a stop. The returned file
                // is dropped, and recordFile only when it returned early.
                recordFile?.let(media::drop)
                recordFile = null
            }.join()
            _events.send(RecordEvent.Close)
        }
    }

    // ---- Превью ----

    private fun enterPreview(path: String) {
        // The camera and the player are never active together; the camera is released before
        // playback starts.
        releaseCamera()
        _previewPlayer.value?.release()

        val player = ExoPlayer.Builder(context).build().apply {
            // The clip loops until the user decides what to do with it.
            repeatMode = Player.REPEAT_MODE_ONE
            setMediaItem(MediaItem.fromUri(Uri.fromFile(File(path))))
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY) {
                        _state.update { it.copy(previewReady = true) }
                    }
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    if (videoSize.width > 0 && videoSize.height > 0) {
                        // This is the display ratio. 1280×720 with square pixels gives about 1.78,
                        // and 720×1280 gives 0.5625.
                        val ratio = videoSize.width * videoSize.pixelWidthHeightRatio /
                            videoSize.height
                        _state.update { it.copy(previewAspect = ratio) }
                    }
                }
            })
            prepare()
            // In the background the player is prepared but does not play, and goForeground starts
            // it.
            playWhenReady = !inBackground
        }
        _previewPlayer.value = player
        // previewAspect stays 0 until the player reports the video size.
        _state.update {
            it.copy(
                initializing = false,
                previewPath = path,
                previewReady = false,
                previewAspect = 0f,
                error = null,
            )
        }
    }

    /**
     * After this, previewPath is null, so onCleared no longer deletes that file.
     */
    private fun closePreview() {
        _previewPlayer.value?.release()
        _previewPlayer.value = null
        _state.update { it.copy(previewPath = null, previewReady = false, previewAspect = 0f) }
    }

    /** Удаляет снятый ролик и снова открывает камеру. */
    fun retake() {
        // The path is read before closePreview clears it.
        val path = _state.value.previewPath
        closePreview()
        _state.update { it.copy(initializing = true) }
        media.drop(path)
        // The camera is reopened at the same index, so a retake uses the camera chosen before.
        enqueue { openCamera(camIndex) }
    }

    fun accept() {
        val path = _state.value.previewPath ?: return
        _previewPlayer.value?.release()
        _previewPlayer.value = null
        // previewPath and pendingPath are cleared so that onCleared does not delete the accepted
        // clip.
        _state.update { it.copy(previewPath = null) }
        pendingPath = null
        // Передаём ролик дальше и закрываем экран.
        inbox.post(path)
        _events.trySend(RecordEvent.Close)
    }

    fun discardAndClose() {
        val path = _state.value.previewPath
        // Both the reviewed clip and any clip still waiting after the background are deleted.
        media.drop(pendingPath)
        pendingPath = null
        closePreview()
        media.drop(path)
        _events.trySend(RecordEvent.Close)
    }

    // ---- Очередь и обслуживание ----

    /** Выполняет задачу в общей очереди работы с камерой; ошибки задачи только логируются. */
    private fun enqueue(block: suspend () -> Unit): Job = viewModelScope.launch {
        // A block that suspends, such as a permission wait or a finalize wait, keeps the lock, so
        // later tasks wait behind it.
        queue.withLock {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "работа с камерой не удалась: ${e::class.java.simpleName}")
            }
        }
    }

    private fun toast(text: String) {
        // trySend is used so that toasts can be sent from code that does not suspend, such as
        // recorder callbacks.
        _events.trySend(RecordEvent.Toast(text))
    }

    override fun onCleared() {
        // Once cleared is set, the Finalize handler drops the file from a recording stopped here,
        // and no camera is bound again.
        cleared = true
        ticker?.cancel()
        // Останавливаем запись сразу, не через очередь.
        val current = recording
        // stopRequested is set first, so the resulting Finalize is not taken as an interruption.
        if (current != null) {
            stopRequested = true
            runCatching { current.stop() }
        }
        recording = null
        releaseCamera()
        previewView = null
        _previewPlayer.value?.release()
        _previewPlayer.value = null
        // Удаляем неподтверждённые ролики.
        media.drop(_state.value.previewPath)
        media.drop(_state.value.askPending)
        media.drop(pendingPath)
    }

    /**
     * Собственный [LifecycleOwner] для привязки камеры: start переводит его в RESUMED,
     * destroy — в DESTROYED.
     */
    private class CameraOwner : LifecycleOwner {
        /**
         * The registry is changed only through start and destroy, so the owner is either RESUMED
         * or DESTROYED.
         */
        private val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = registry

        fun start() {
            registry.currentState = Lifecycle.State.RESUMED
        }

        fun destroy() {
            // The guard makes destroy safe to call twice, which happens when releaseCamera runs
            // after an earlier destroy.
            if (registry.currentState != Lifecycle.State.DESTROYED) {
                registry.currentState = Lifecycle.State.DESTROYED
            }
        }
    }

    companion object {
        private const val TAG = "XionRecord"

        /**
         * This sets both the step of elapsedMs and how often the duration limit is checked.
         */
        private const val TICK_MS = 100L

        /**
         * If Start has not arrived within this time, start gives up, so a lost event cannot hold
         * the queue forever.
         */
        private const val START_TIMEOUT_MS = 5_000L

        /**
         * This is the longest time stopRecording waits for Finalize before reporting that the save
         * failed.
         */
        private const val FINALIZE_TIMEOUT_MS = 10_000L

        /**
         * This resolution setting applies only to the preview. The recorded file follows the
         * quality selector in openCamera.
         */
        private val PREVIEW_RESOLUTION = ResolutionSelector.Builder()
            // Превью 16:9 около 1280×720, иначе ближайшее меньшее, затем большее.
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .setResolutionStrategy(
                ResolutionStrategy(
                    Size(1280, 720),
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER,
                ),
            )
            .build()

        /** Коды ошибок, после которых файл негоден, иначе на превью улетел бы битый ролик. */
        private val UNUSABLE = setOf(
            VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA,
            VideoRecordEvent.Finalize.ERROR_INVALID_OUTPUT_OPTIONS,
            VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED,
            VideoRecordEvent.Finalize.ERROR_RECORDER_ERROR,
        )
    }
}
