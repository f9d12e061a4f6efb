/*
 * Records a short video: the view model owns the camera, the recorder and the playback player, and
 * this screen shows its state and passes taps back to it. Two branches are drawn from `state`.
 * While `previewPath` is null, the live camera with the record button is shown. Once it is set,
 * playback of the recorded clip is shown with retake and accept buttons. One-shot `vm.events`
 * start the permission request, show snackbars or close the screen. Lifecycle stop/start, back
 * presses and the three dialogs all go through view-model methods, and a keep-awake flag is
 * derived from the same state.
 */
package ru.garsario.garsario.feature.statuses.ui.record

import android.Manifest
import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import androidx.core.app.ActivityCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.time.Duration
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.statuses.ui.OnDark
import ru.garsario.garsario.feature.statuses.ui.DarkChromeEffect
import ru.garsario.garsario.feature.statuses.ui.cameraIdleLabel
import ru.garsario.garsario.feature.statuses.ui.openAppSettings
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.power.KeepScreenAwake118
import ru.garsario.garsario.ui.power.captureAwake118

/**
 * Экран записи видео для статусов: полноэкранное превью CameraX, запись по
 * нажатию с кольцом прогресса, таймер и просмотр отснятого. Палитра `OnDark`
 * на чёрном фоне.
 */
@Composable
fun RecordVideoScreen(
    onClose: () -> Unit,
    vm: RecordVideoViewModel = hiltViewModel(),
) {
    // Collection with lifecycle pauses while the screen is below STARTED, so no state updates
    // arrive in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    // Null until the view model has a player for the recorded clip; PreviewContent shows a spinner
    // in that case.
    val previewPlayer by vm.previewPlayer.collectAsStateWithLifecycle()
    val activity = LocalActivity.current
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The event collector below lives as long as `vm`, so it reads `onClose` through this updated
    // state to call the latest callback without restarting collection.
    val onCloseNow by rememberUpdatedState(onClose)

    // A named local function so the same action can be passed as `::openSettings` to CameraContent
    // and called from the settings dialog.
    fun openSettings() = openAppSettings(context)

    DarkChromeEffect()

    // Удержание экрана: флаги съёмки, записи, воспроизведения превью и диалогов/ошибок.
    val previewPlaying = remember(previewPlayer) { mutableStateOf(previewPlayer?.isPlaying == true) }
    // Keyed on the player, so the listener is re-registered whenever the view model swaps the
    // player instance. `previewPlaying` is re-seeded from `isPlaying` at the same moment because
    // its `remember` shares that key.
    DisposableEffect(previewPlayer) {
        val pl = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Writing Compose state here makes the keep-awake calculation below recompose on
                // every play/pause change, not only on view-model state changes.
                previewPlaying.value = isPlaying
            }
        }
        previewPlayer?.addListener(pl)
        onDispose { previewPlayer?.removeListener(pl) }
    }
    // cameraReady is false once a preview path exists, because the camera UI is not shown then.
    // recording counts only while cameraReady118 is also true. previewPlaying counts only while a
    // preview path is set. Any open dialog, error, blocked permission or pending prompt lets the
    // screen sleep.
    KeepScreenAwake118(
        captureAwake118(
            cameraReady = state.cameraReady118 && state.previewPath == null,
            recording = state.recording && state.cameraReady118,
            previewPlaying = state.previewPath != null && previewPlaying.value,
            blocked = state.error != null || state.permissionBlocked ||
                state.askSettings || state.askAbort || state.askPending != null,
        ),
    )

    // A result counts as granted only when it is non-empty and every entry is true. An empty map,
    // as returned when the request is cancelled, is a denial. "Forever" needs every denied
    // permission to report no rationale. For example, CAMERA granted and RECORD_AUDIO denied with
    // no rationale gives granted=false and forever=true. A null activity always gives
    // forever=false.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val granted = result.isNotEmpty() && result.all { it.value }
        // «Больше не спрашивать»: все отказанные — shouldShowRationale=false.
        val permanentlyDenied = !granted && activity != null && result.isNotEmpty() &&
            result.filterValues { !it }.keys.all { perm ->
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)
            }
        // The view model gets only the two flags, not the per-permission map.
        vm.onPermissionResult(
            PermissionAnswer(
                granted = granted,
                forever = permanentlyDenied,
            ),
        )
    }

    // Keyed on `vm`, so one collector runs for the life of this view model in composition and is
    // cancelled when the screen leaves.
    LaunchedEffect(vm) {
        vm.events.collect { event ->
            when (event) {
                // Both permissions go in one request, so the callback above always judges them
                // together.
                RecordEvent.RequestPermissions -> permLauncher.launch(
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                )
                is RecordEvent.Toast -> scope.launch { snackbar.showSnackbar(event.text) }
                // Goes through the updated-state wrapper, so a recomposed caller's new callback is
                // used.
                RecordEvent.Close -> onCloseNow()
            }
        }
    }

    // ON_STOP / ON_START → сигналы во VM.
    val lifecycleOwner = LocalLifecycleOwner.current
    // With the standard lifecycle registry, adding the observer to an already started owner
    // replays ON_START, so `onForeground` also runs once on first composition. The observer is
    // removed when the owner changes or the screen leaves.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, ev ->
            when (ev) {
                Lifecycle.Event.ON_STOP -> vm.onBackground()
                Lifecycle.Event.ON_START -> vm.onForeground()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // Back is intercepted only while recording or previewing. In the idle camera state it falls
    // through to the default back behaviour.
    BackHandler(enabled = state.recording || state.previewPath != null) {
        // Запись → алерт прерывания; превью → назад = «Переснять».
        if (state.recording) vm.requestAbort() else vm.retake()
    }

    // Корневой чёрный холст на весь экран.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // A recorded clip takes priority: as soon as `previewPath` is set, the camera branch
        // leaves composition and its PreviewView is released.
        when {
            state.previewPath != null -> PreviewContent(
                state = state,
                player = previewPlayer,
                model = vm,
            )
            else -> CameraContent(
                state = state,
                model = vm,
                onClose = onClose,
                onOpenSettings = ::openSettings,
            )
        }

        // Снэкбары событий VM.
        SnackbarHost(
            hostState = snackbar,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 150.dp),
        )
    }

    // Подтверждение прерывания записи.
    if (state.askAbort) {
        // Tapping outside or pressing back counts as "continue recording", the same as the dismiss
        // button.
        AlertDialog(
            onDismissRequest = { vm.cancelAbort() },
            confirmButton = { Button(onClick = { vm.confirmAbort() }) { Text("Выйти") } },
            dismissButton = {
                TextButton(onClick = { vm.cancelAbort() }) { Text("Продолжить запись") }
            },
            title = { Text("Прервать запись?") },
            text = { Text("Запись не сохранится.") },
        )
    }

    // Неотменяемый диалог: закрытие по «назад» и по тапу снаружи отключено.
    if (state.askPending != null) {
        // The empty dismiss handler and disabled back/outside dismissal mean only the two buttons
        // can close this dialog, each through a view-model call.
        AlertDialog(
            onDismissRequest = { /* неотменяемый */ },
            confirmButton = { Button(onClick = { vm.keepPending() }) { Text("Обновить") } },
            dismissButton = {
                TextButton(onClick = { vm.dropPending() }) { Text("Уйти") }
            },
            title = { Text("Внимание") },
            text = { Text("Продолжить запись сейчас нельзя.") },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            ),
        )
    }

    // Предложить открыть настройки приложения.
    if (state.askSettings) {
        // The dialog is dismissed in the view model before settings open, so it is not still
        // showing when the user returns.
        AlertDialog(
            onDismissRequest = { vm.dismissSettingsDialog() },
            confirmButton = {
                Button(onClick = {
                    vm.dismissSettingsDialog()
                    openSettings()
                }) { Text("Открыть настройки") }
            },
            dismissButton = {
                TextButton(onClick = { vm.dismissSettingsDialog() }) { Text("Отмена") }
            },
            title = { Text("Нет доступа к камере") },
            text = { Text("Разрешите доступ к камере и микрофону в настройках приложения.") },
        )
    }
}

/**
 * Draws the live camera, or an error panel in its place, and overlays a top bar with close, timer
 * and camera switch, plus the record button. Every action is delegated to `model`, and only
 * `state` decides what is enabled or visible.
 */
@Composable
@Suppress("LongParameterList", "LongMethod")
private fun CameraContent(
    state: RecordUiState,
    model: RecordVideoViewModel,
    onClose: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Превью камеры на весь экран; тут только attach/detach PreviewView.
        // При ошибке — текст и кнопка повтора.
        val error = state.error
        // The error panel replaces the PreviewView entirely, so the AndroidView leaves composition
        // and its `onRelease` detaches the view from the view model.
        if (error != null) {
            Column(
                modifier = Modifier.align(Alignment.Center).padding(32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = error,
                    color = OnDark.secondary,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(20.dp))
                // Retry is always offered with an error; the settings shortcut is added only when
                // permissions are blocked.
                Button(onClick = model::retryOpen) { Text("Переоткрыть") }
                if (state.permissionBlocked) {
                    TextButton(onClick = onOpenSettings) { Text("Настройки") }
                }
            }
        } else {
            // `factory` runs once per view instance, so attach happens once and is paired with
            // `detachPreviewView` in `onRelease` when the view is removed.
            AndroidView(
                factory = { ctx ->
                    PreviewView(ctx).apply {
                        // FIT_CENTER letterboxes the camera frame instead of cropping it, so the
                        // preview shows the whole recorded area.
                        scaleType = PreviewView.ScaleType.FIT_CENTER
                        // COMPATIBLE makes PreviewView render through a TextureView instead of a
                        // SurfaceView.
                        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                        model.attachPreviewView(this)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { view -> model.detachPreviewView(view) },
            )

            // The spinner overlays the PreviewView, which stays attached while the camera opens.
            if (state.initializing) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = OnDark.secondary,
                )
            }
        }

        // Верхняя полоса: закрыть | таймер | смена камеры.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // During recording, close does not leave directly; it raises the abort confirmation,
            // as the back handler does.
            IconButton(onClick = { if (state.recording) model.requestAbort() else onClose() }) {
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = "Закрыть",
                    tint = OnDark.icon,
                )
            }

            Spacer(Modifier.weight(1f))

            // Во время записи — оставшееся время, иначе — подпись с лимитом.
            val limitSec = (model.maxDurationMs / 1000).toInt()
            // `limitSec` truncates by integer division, for example 15500 ms gives 15. While
            // recording, the countdown is shown instead of this label.
            if (state.recording) {
                // The formatter takes the total as a Duration and the elapsed time as raw
                // milliseconds.
                val totalDur = Duration.ofMillis(model.maxDurationMs)
                val remainingText = RuFormats.recordSecondsLeft(totalDur, state.elapsedMs)
                Text(
                    text = remainingText,
                    color = Color.White,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(OnDark.recordRed.copy(alpha = 0.85f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                        .semantics {
                            // The spoken description recomputes the same remaining-time text, so
                            // screen readers hear the live countdown with a prefix.
                            contentDescription = "Идёт запись, осталось ${RuFormats.recordSecondsLeft(totalDur, state.elapsedMs)}"
                        },
                )
            } else {
                // The idle label shows the whole-second limit computed above.
                Text(
                    text = cameraIdleLabel(limitSec),
                    color = OnDark.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Two equal weighted spacers keep the timer centred between the close and switch
            // buttons whatever its width.
            Spacer(Modifier.weight(1f))

            // Смена фронт/тыл — недоступна во время записи и при canSwitch = false.
            IconButton(
                onClick = model::toggleCamera,
                enabled = !state.recording && state.canSwitch,
                colors = IconButtonDefaults.iconButtonColors(
                    contentColor = OnDark.icon,
                    disabledContentColor = OnDark.icon.copy(alpha = 0.38f),
                ),
            ) {
                // No tint is given here, so the enabled and dimmed colours come from the `colors`
                // set on the button.
                Icon(
                    imageVector = Icons.Rounded.Cameraswitch,
                    contentDescription = "Сменить камеру",
                )
            }
        }

        // Кнопка записи внизу по центру; при ошибке скрыта.
        if (state.error == null) {
            // The progress is elapsed over limit, clamped to 0..1. For example, 12000 of 30000 ms
            // gives 0.4, and any overshoot past the limit stays at 1.
            RecordButton(
                recording = state.recording,
                progress = (state.elapsedMs.toFloat() / model.maxDurationMs).coerceIn(0f, 1f),
                onClick = { model.onRecordButton() },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 46.dp),
            )
        }
    }
}

/**
 * A stateless 88 dp round button: the whole circle is the tap target, and the `recording` flag
 * alone switches its icon, ring and spoken label.
 */
@Composable
private fun RecordButton(
    recording: Boolean,
    progress: Float,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // Clipping before `clickable` limits the ripple and the hit shape to the circle.
    Box(
        modifier = modifier
            .size(88.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                contentDescription = if (recording) "Остановить запись" else "Начать запись"
            },
        contentAlignment = Alignment.Center,
    ) {
        // The ring uses the same 88 dp as the outer box, so it traces the button's edge and
        // appears only while recording.
        if (recording) {
            // Кольцо прогресса к лимиту.
            CircularProgressIndicator(
                progress = { progress },
                modifier = Modifier.size(88.dp),
                color = OnDark.recordRed,
                strokeWidth = 5.dp,
                trackColor = Color.White.copy(alpha = 0.24f),
            )
        }
        // A 72 dp translucent disc with a white border sits inside the ring, leaving space between
        // them for the progress stroke.
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.15f))
                .border(3.dp, Color.White, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Only the inner shape changes between states; the outer layers stay the same size, so
            // the button does not shift.
            if (recording) {
                // Во время записи — алый скруглённый квадрат «стоп», иначе — алый круг.
                Box(
                    Modifier
                        .size(28.dp)
                        .background(OnDark.recordRed, RoundedCornerShape(6.dp)),
                )
            } else {
                Box(
                    Modifier
                        .size(56.dp)
                        .background(OnDark.recordRed, CircleShape),
                )
            }
        }
    }
}

/** Превью отснятого: ExoPlayer и кнопки «Переснять» / «Готово». */
@Composable
@Suppress("LongMethod")
private fun PreviewContent(
    state: RecordUiState,
    player: ExoPlayer?,
    model: RecordVideoViewModel,
) {
    // Shows the recorded clip through the view model's player. A spinner stays up until the player
    // exists and `previewReady` is true. Close discards the clip, retake returns to the camera,
    // and accept hands the result to the view model.
    Box(modifier = Modifier.fillMaxSize()) {
        // Видео по центру с естественным соотношением сторон (TextureView + aspectRatio).
        if (player != null) {
            // A full-size centring box lets an aspect-ratio-limited video sit in the middle with
            // black bars around it.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The TextureView is bound to the player when created and unbound in `onRelease`,
                // so the player never keeps a released view.
                AndroidView(
                    factory = { ctx ->
                        TextureView(ctx).apply { player.setVideoTextureView(this) }
                    },
                    modifier = if (state.previewAspect > 0f) {
                        // A positive aspect is width over height, so 9:16 portrait video is 0.5625
                        // and the view keeps that shape inside the screen.
                        Modifier.aspectRatio(state.previewAspect)
                    } else {
                        // With no known aspect (zero or below), the video is stretched to the full
                        // screen.
                        Modifier.fillMaxSize()
                    },
                    onRelease = { view -> player.clearVideoTextureView(view) },
                )
            }
        }

        // The spinner is drawn over the video view, which is created as soon as a player exists,
        // even before the preview is ready.
        if (player == null || !state.previewReady) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = OnDark.secondary,
            )
        }

        // Закрыть, сбросив отснятое.
        IconButton(
            onClick = { model.discardAndClose() },
            modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp),
        ) {
            // Unlike the camera screen's close button, this one goes straight to the view model
            // with no confirmation.
            Icon(Icons.Rounded.Close, contentDescription = "Закрыть", tint = OnDark.icon)
        }

        // Внизу: «Переснять» слева, «Готово» справа.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 24.dp, end = 24.dp, bottom = 46.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The same action as the back button in preview mode.
            TextButton(onClick = { model.retake() }) {
                Icon(
                    Icons.Rounded.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text("Переснять")
            }
            // Accept is the only path in this screen that keeps the recorded clip.
            Button(onClick = { model.accept() }) {
                Icon(
                    Icons.Rounded.Check,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text("Готово")
            }
        }
    }
}
