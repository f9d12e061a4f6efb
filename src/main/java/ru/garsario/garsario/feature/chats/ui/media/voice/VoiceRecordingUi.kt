/*
 * Drives the chat composer's voice-message recording UI. rememberVoiceRecorderImpl builds a
 * VoiceRecorderState and one VoiceRecorderController bound to it, registers that controller on the
 * state, and disposes it when it leaves composition. The microphone button and the recording bar
 * only reach the controller through state.controller. That field is null before the first
 * SideEffect runs and again after disposal, so every use goes through a safe call. The button asks
 * for RECORD_AUDIO before starting; the bar renders elapsed time and the controller's live
 * waveform and routes cancel, pause/resume and send back. Both surfaces host a MediaSnackPopup on
 * the same state.snack.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.VoiceRecorderState
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackPopup
import ru.garsario.garsario.feature.chats.ui.media.common.hasPermission
import ru.garsario.garsario.feature.chats.ui.media.common.openAppSettings
import ru.garsario.garsario.feature.chats.ui.media.common.permissionBlocked
import ru.garsario.garsario.feature.chats.ui.media.common.rememberChatMedia
import ru.garsario.garsario.stubs.StubRecorderEngine
import ru.garsario.garsario.ui.glassRim088
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FilledIconButton
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.power.KeepScreenAwake118

/**
 * Создаёт состояние записи голосового и связанный с ним [VoiceRecorderController].
 * Готовое вложение передаётся в [onRecorded], ошибки показываются в snackbar состояния.
 * При выходе из композиции контроллер освобождается.
 */
@Composable
fun rememberVoiceRecorderImpl(onRecorded: (Attachment) -> Unit): VoiceRecorderState {
    // The application context is captured by the engine factory, so the remembered controller
    // never holds the Activity's context.
    val context = LocalContext.current.applicationContext
    val point = rememberChatMedia()
    val scope = rememberCoroutineScope()
    val state = remember { VoiceRecorderState() }
    // The controller is built once, so it would otherwise keep the first onRecorded lambda;
    // reading this holder at call time reaches the newest one.
    val onRecordedState = rememberUpdatedState(onRecorded)
    // Keyed on state, which is itself remembered once, so one controller lives for the whole
    // composition; the engine, outbox dir and stash are lambdas resolved at each use rather than
    // at construction.
    val controller = remember(state) {
        VoiceRecorderController(
            state = state,
            scope = scope,
            // A run pointed at the stub server on this machine has no microphone: it records through the stand-in.
            engineFactory = { if (System.getProperty(AppConfig.SERVER_PROPERTY) == null) MediaRecorderEngine(context) else StubRecorderEngine() },
            outboxDir = { point.outboxFiles().dir() },
            stash = { path, name -> point.outboxFiles().stash(path, name) },
        )
    }
    // Коллбэки обновляем на каждой рекомпозиции.
    SideEffect {
        controller.onRecorded = { onRecordedState.value(it) }
        controller.onError = { state.snack.show(it) }
        // Assigned after the composition commits, so during the very first frame state.controller
        // is still null and a tap on the microphone does nothing.
        state.controller = controller
    }
    DisposableEffect(controller) {
        onDispose {
            controller.dispose()
            // Cleared only if the state still points at this instance, so a controller registered
            // by a later SideEffect is not wiped by an older disposal.
            if (state.controller === controller) state.controller = null
        }
    }
    return state
}

/**
 * Кнопка микрофона в композере: по нажатию запускает запись, при необходимости
 * сначала запрашивая разрешение RECORD_AUDIO.
 */
@Composable
fun VoiceRecordButtonImpl(
    state: VoiceRecorderState,
    enabled: Boolean,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // Permission request стартует только после нажатия кнопки микрофона.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            state.controller?.start()
        } else if (context.permissionBlocked(Manifest.permission.RECORD_AUDIO)) {
            state.snack.show("Нужен доступ к микрофону", actionLabel = "Настройки") { context.openAppSettings() }
        } else {
            state.snack.show("Нужен доступ к микрофону")
        }
    }

    Box(modifier = modifier) {
        // Permission is checked on every tap, so a permission revoked in settings is requested
        // again instead of failing inside start().
        RecordingMicrophone094(
            onClick = {
                if (context.hasPermission(Manifest.permission.RECORD_AUDIO)) state.controller?.start()
                else permLauncher.launch(Manifest.permission.RECORD_AUDIO)
            },
            enabled = enabled,
        )
        MediaSnackPopup(state.snack)
    }
}

/**
 * Панель активной записи: таймер, волна и кнопки отмены, паузы и отправки.
 * Пока идёт запись без паузы, экран не гаснет; «назад» отменяет запись.
 */
@Composable
fun VoiceRecordingBarImpl(
    state: VoiceRecorderState,
    modifier: Modifier,
) {
    // The screen stays awake only while recording and not paused; comparing with != true treats a
    // missing controller as not paused.
    KeepScreenAwake118(state.recording && (state.controller?.paused != true))
    // While not recording, the handler is disabled and Back falls through to other handlers.
    BackHandler(enabled = state.recording) { state.cancel() }

    Box(modifier = modifier) {
        // Without a controller, the waveform is an empty list and the canvas draws nothing.
        VoiceRecordingContent094(
            elapsedMs = state.elapsedMs,
            waveform = state.controller?.liveWaveform ?: emptyList(),
            onCancel = { state.cancel() },
            onSend = { state.controller?.stopAndSend() },
            paused = state.controller?.paused == true,
            onTogglePause = {
                state.controller?.let { controller ->
                    if (controller.paused) controller.resume() else controller.pause()
                }
            },
        )
        MediaSnackPopup(state.snack)
    }
}

/**
 * Круглая кнопка микрофона со стеклянным ободком; в выключенном состоянии иконка приглушена.
 */
@Composable
fun RecordingMicrophone094(
    onClick: () -> Unit,
    enabled: Boolean,
) {
    val scheme = MaterialTheme.colorScheme
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(48.dp)
            .testTag("voice-record-microphone-094")
            .glassRim088(CircleShape),
        enabled = enabled,
        glass = false,
    ) {
        // A disabled button dims the icon to 38% alpha of onSurface.
        Icon(XionIcons.mic, contentDescription = "Записать голосовое", modifier = Modifier.size(26.dp), tint = if (enabled) scheme.onSurface else scheme.onSurface.copy(alpha = 0.38f))
    }
}

/**
 * Верхний ряд — таймер и волна уровня звука, нижний — отмена, пауза и отправка.
 */
@Composable
fun VoiceRecordingContent094(
    elapsedMs: Long,
    waveform: List<Double>,
    onCancel: () -> Unit,
    onSend: () -> Unit,
    paused: Boolean,
    onTogglePause: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("voice-recording-panel-094")
            .padding(horizontal = 8.dp, vertical = 6.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val duration = RuFormats.voiceDuration(elapsedMs)
            // Доли ширины фиксированы: длинный таймер уменьшает шрифт, а не сдвигает волну.
            val timerFontSize = MaterialTheme.typography.bodyLarge.fontSize
            // Auto-size steps down from the bodyLarge size to 9sp in 0.5sp steps until the text
            // fits one line in its 40% share; tabular figures keep digits from shifting as they
            // change.
            BasicText(
                text = duration,
                modifier = Modifier
                    .weight(0.4f)
                    .testTag("voice-recording-timer-094")
                    .semantics {
                        // The formatted duration is part of the description, so a screen reader
                        // announces the current time.
                        contentDescription = "Идёт запись… $duration"
                        stateDescription = if (paused) "Запись приостановлена" else "Идёт запись"
                    },
                style = MaterialTheme.typography.bodyLarge.copy(color = scheme.onSurface, fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
                softWrap = false,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(minFontSize = 9.sp, maxFontSize = timerFontSize, stepSize = 0.5.sp),
            )
            Spacer(Modifier.width(12.dp))
            Canvas(modifier = Modifier.weight(0.6f).height(40.dp).testTag("voice-recording-waveform-094").semantics { contentDescription = "Уровень звука микрофона" }) {
                val gap = 6.dp.toPx()
                // One bar per 6dp slot: at density 2, a 300px wide canvas gives 300 / 12 = 25
                // bars. The floor at zero keeps takeLast from getting a negative count, which
                // would throw.
                val drawCount = (size.width / gap).toInt().coerceAtLeast(0)
                // Свежие сэмплы рисуются у правого края, старые уходят влево.
                val visible = waveform.takeLast(drawCount)
                visible.forEachIndexed { i, amp ->
                    val x = size.width - ((visible.size - i - 0.5f) * gap)
                    // Amplitude is clamped to 0..1 and scaled to the height minus 4dp of room for
                    // the round caps. The 2dp floor keeps silence visible as a dot: at density 2
                    // with 40dp height, 0.5 gives 0.5 * 72 = 36px and 0 gives 4px.
                    val h = (amp.toFloat().coerceIn(0f, 1f) * (size.height - 4.dp.toPx())).coerceAtLeast(2.dp.toPx())
                    // Start and end are symmetric around the vertical middle, so bars grow outward
                    // from the centre line.
                    drawLine(color = scheme.onSurfaceVariant, start = Offset(x, (size.height - h) / 2f), end = Offset(x, (size.height + h) / 2f), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
        ) {
            // Cancel is pinned left and reaches state.cancel(), the same path as Back.
            IconButton(
                onClick = onCancel,
                modifier = Modifier.align(Alignment.CenterStart).size(48.dp),
            ) {
                Icon(XionIcons.deleteOutline, contentDescription = "Отменить", tint = scheme.error)
            }

            // Пауза и продолжение записи по центру, состояние озвучивается через stateDescription.
            IconButton(
                onClick = onTogglePause,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(48.dp)
                    .testTag("voice-recording-pause-094")
                    .semantics {
                        // Same state text as on the timer, so both focus points announce paused or
                        // recording alike.
                        stateDescription = if (paused) "Запись приостановлена" else "Идёт запись"
                    },
            ) {
                // The icon shows the action a tap will take: the microphone resumes a paused
                // recording, the pause glyph pauses a running one.
                Icon(
                    if (paused) XionIcons.mic else XionIcons.pause,
                    contentDescription = if (paused) "Продолжить запись" else "Приостановить запись",
                    tint = scheme.error,
                )
            }

            // Send is the only filled button and calls stopAndSend; when no controller is set, the
            // tap is ignored.
            FilledIconButton(
                onClick = onSend,
                modifier = Modifier.align(Alignment.CenterEnd).size(48.dp),
            ) {
                Icon(XionIcons.send, contentDescription = "Отправить голосовое")
            }
        }
    }
}
