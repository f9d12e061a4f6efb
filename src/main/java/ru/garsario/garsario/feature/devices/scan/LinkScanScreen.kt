/*
 * Shows a full-screen camera view that passes recognised text to LinkScanViewModel, and reacts to
 * the view model's state and one-shot events. LinkScanScreen tracks camera permission. It asks
 * once on first show and rechecks on every resume. When access is granted it composes
 * CameraWithAnalyzer, which binds CameraX preview and analysis to the lifecycle, posts each string
 * from QrAnalyzer to vm.onScanned on the main thread, and reports the bound Camera back so the top
 * bar can toggle the torch. View-model state drives ScanStatusPanel, and its events trigger
 * vibrate or onFinish, while Viewfinder dims everything outside a pulsing square.
 */
package ru.garsario.garsario.feature.devices.scan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Size
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.Executors
import ru.garsario.garsario.feature.statuses.ui.openAppSettings
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.OutlinedButton
import ru.garsario.garsario.ui.motion.Surface

/** Длительность вибро-подтверждения захвата кода, мс. */
private const val VIBRATE_MS = 80L

/**
 * Сканирование QR-кода с экрана компьютера для входа в HEON на компьютере.
 * Доступ к камере запрашивается один раз при первом показе; после отказа — кнопка
 * «Разрешить камеру» или, если отказ постоянный, переход в настройки приложения.
 */
@Composable
fun LinkScanScreen(
    onBack: () -> Unit,
    onFinish: (successMessage: String?) -> Unit,
    vm: LinkScanViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // State is collected only while the lifecycle is at least STARTED, so the panel stops updating
    // in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    // rememberUpdatedState: LaunchedEffect(vm) не перезапускается при смене лямбды родителя, но коллектор
    // событий получает свежий коллбэк.
    val onFinishState = rememberUpdatedState(onFinish)

    // Plain remember, not saveable: after recreation the flag is read again from the system, so a
    // permission change made elsewhere is never masked by a stale saved value.
    var granted by remember { mutableStateOf(hasCamera(context)) }
    // deniedForever and askedOnce survive rotation and process recreation, so the automatic prompt
    // in the first LaunchedEffect is not shown a second time.
    var deniedForever by rememberSaveable { mutableStateOf(false) }
    var askedOnce by rememberSaveable { mutableStateOf(false) }

    // Sets deniedForever only when access is refused and the system no longer wants a rationale.
    // If the activity is null the flag stays false, so the button keeps launching the normal
    // request instead of opening settings.
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { isGranted ->
        granted = isGranted
        // «Постоянно отказано» — диалог больше не покажется: ведём в настройки.
        deniedForever = !isGranted && activity != null &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
    }

    // Возврат из системных настроек: подхватить свежее состояние разрешения.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { granted = hasCamera(context) }

    // Спросить доступ к камере один раз при первом показе (дальше — только по «Разрешить»).
    LaunchedEffect(Unit) {
        // askedOnce guards the restart of LaunchedEffect(Unit) after a configuration change.
        // Without it, rotating the screen after a denial would pop the system dialog again.
        if (!granted && !askedOnce) {
            askedOnce = true
            requestPermission.launch(Manifest.permission.CAMERA)
        }
    }

    // Хаптик-тик — в самом UI-слушателе событий (main), а не в analysis-потоке CameraX.
    LaunchedEffect(vm) {
        // Keyed on vm, so the collector lives as long as this composition and the view model.
        // Finish is delivered through onFinishState, so a new onFinish from the parent is used
        // without restarting collection.
        vm.events.collect { event ->
            when (event) {
                LinkScanViewModel.Event.Vibrate -> vibrate(context)
                is LinkScanViewModel.Event.Finish -> onFinishState.value(event.message)
            }
        }
    }

    // Привязанная камера — нужна для фонарика (enableTorch).
    var cameraRef by remember { mutableStateOf<Camera?>(null) }
    // flash is saveable but cameraRef is not. After recreation the flag can be true while no
    // camera is bound yet, and the onCamera callback below reapplies the torch once binding
    // completes.
    var flash by rememberSaveable { mutableStateOf(false) }
    // Recomputed on each recomposition. Because cameraRef is state, binding or unbinding a camera
    // recomposes and shows or hides the torch button.
    val flashAvailable = cameraRef?.cameraInfo?.hasFlashUnit() == true

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        if (granted) {
            CameraWithAnalyzer(
                onText = vm::onScanned,
                onCamera = { camera ->
                    cameraRef = camera
                    // После перепривязки камеры вернуть включённый фонарик.
                    if (camera != null && flash && camera.cameraInfo.hasFlashUnit()) {
                        // The returned future is ignored, so a failed torch request leaves flash
                        // true with no visible error.
                        camera.cameraControl.enableTorch(true)
                    }
                },
            )
            // Drawn after the preview inside the same Box, so the overlay sits on top of the
            // camera image.
            Viewfinder(Modifier.fillMaxSize())
        } else {
            // Shown when access is missing. onAllow opens app settings once the denial is
            // permanent, because the system dialog would not appear then.
            CameraPermissionAsk(
                deniedForever = deniedForever,
                onAllow = {
                    if (deniedForever) openAppSettings(context)
                    else requestPermission.launch(Manifest.permission.CAMERA)
                },
                modifier = Modifier.align(Alignment.Center),
            )
        }

        // Верхняя панель — поверх превью.
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(XionIcons.chevronLeft, contentDescription = "Назад", tint = Color.White)
            }
            Text(
                "Привязать устройство",
                Modifier.weight(1f),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
            )
            // The torch button needs both permission and a bound camera reporting a flash unit. A
            // front-camera fallback without flash hides it.
            if (granted && flashAvailable) {
                // The flag flips first, then the new value goes to the camera. If no camera is
                // bound only the flag changes, and onCamera applies it after the next binding.
                IconButton(onClick = {
                    flash = !flash
                    cameraRef?.cameraControl?.enableTorch(flash)
                }) {
                    Icon(
                        imageVector = if (flash) XionIcons.flashlightOn else XionIcons.flashlightOff,
                        contentDescription = if (flash) "Выключить фонарик" else "Включить фонарик",
                        tint = Color.White,
                    )
                }
            }
        }

        // Нижний статус — на полупрозрачной поверхности.
        if (granted) {
            // Hidden without permission, so CameraPermissionAsk has the screen to itself.
            ScanStatusPanel(
                state = state,
                onRetry = vm::retry,
                onScanAgain = vm::scanAgain,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(16.dp),
            )
        }
    }
}

/**
 * Binds a CameraX preview and an ImageAnalysis use case to the current lifecycle owner, delivers
 * analyzer output on the main thread through onText, and reports the bound camera (or null on
 * failure or teardown) through onCamera; all of it is rebuilt only when the lifecycle owner
 * changes.
 */
@Composable
private fun CameraWithAnalyzer(
    onText: (String) -> Unit,
    onCamera: (Camera?) -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Колбэки читают актуальные лямбды, не перепривязывая камеру.
    val currentOnText by rememberUpdatedState(onText)
    val currentOnCamera by rememberUpdatedState(onCamera)

    // One PreviewView instance is kept across recompositions. The AndroidView factory returns it,
    // and the effect below uses its surfaceProvider.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            // COMPATIBLE makes CameraX render through a TextureView, which composes correctly with
            // views layered in Compose. FILL_CENTER crops the stream to fill the area without
            // letterboxing.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    AndroidView(modifier = Modifier.fillMaxSize(), factory = { previewView })

    // Keyed on owner: a new lifecycle owner tears everything down via onDispose and binds again
    // from scratch.
    DisposableEffect(owner) {
        // A single thread serialises analyzer calls. It is shut down in onDispose so no thread
        // outlives the composition.
        val analyzerExecutor = Executors.newSingleThreadExecutor()
        val main = ContextCompat.getMainExecutor(context)
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so a slow analysis
        // never builds a queue of stale images.
        val analysis = ImageAnalysis.Builder()
            .setResolutionSelector(ANALYSIS_RESOLUTION)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // QrAnalyzer runs on the analysis thread. Each result hops to the main executor before
        // reaching the view model, and currentOnText always points at the latest lambda.
        analysis.setAnalyzer(analyzerExecutor, QrAnalyzer { text ->
            main.execute { currentOnText(text) }
        })
        // The provider future can complete after the composable has left. The listener runs on the
        // main executor, the same thread as onDispose, so checking this flag first reliably skips
        // binding after disposal.
        var disposed = false
        var provider: ProcessCameraProvider? = null
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            if (disposed) return@addListener
            // If obtaining the provider throws, the listener returns silently. onCamera is then
            // never called with a camera, and the screen shows only the overlay.
            val cp = runCatching { providerFuture.get() }.getOrNull() ?: return@addListener
            provider = cp
            // Передняя камера — фолбек: если задней нет или её нельзя привязать.
            val bound = runCatching {
                // The back camera is tried first. recoverCatching runs the front-camera bind only
                // if this throws, and if that also fails, bound is null and the parent gets null.
                cp.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            }.recoverCatching {
                cp.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, preview, analysis)
            }.getOrNull()
            currentOnCamera(bound)
        }, main)
        // Order matters: the analyzer is cleared so no more frames are delivered, and only this
        // composable's use cases are unbound. The executor is then stopped, and the parent is told
        // there is no camera. provider is still null if the future never completed, in which case
        // nothing is unbound.
        onDispose {
            disposed = true
            analysis.clearAnalyzer()
            provider?.unbind(preview, analysis)
            analyzerExecutor.shutdown()
            currentOnCamera(null)
        }
    }
}

/** Рамка-видоискатель поверх превью камеры. */
@Composable
private fun Viewfinder(modifier: Modifier = Modifier) {
    // The cutout is a square 66% of the shorter side. On a 360×800 dp screen that gives side =
    // 237.6 dp and corner brackets of 0.14 × 237.6 ≈ 33.3 dp.
    BoxWithConstraints(modifier) {
        val side = minOf(maxWidth, maxHeight) * 0.66f
        val frameW = 3.dp
        val frameLen = side * 0.14f
        // pulse swings alpha between 0.55 and 1 over 850 ms each way, reversing, and only the full
        // outline uses it.
        val infinite = rememberInfiniteTransition(label = "vf")
        val pulse by infinite.animateFloat(
            initialValue = 0.55f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(850, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "vfPulse",
        )
        val green = Color(0xFF2FA84F)
        Canvas(Modifier.fillMaxSize()) {
            val cutout = androidx.compose.ui.geometry.Size(side.toPx(), side.toPx())
            val origin = Offset((size.width - cutout.width) / 2f, (size.height - cutout.height) / 2f)
            // ClipOp.Difference paints the 55% black scrim everywhere except the square cutout.
            clipRect(origin.x, origin.y, origin.x + cutout.width, origin.y + cutout.height, ClipOp.Difference) {
                drawRect(Color.Black.copy(alpha = 0.55f))
            }
            // The thin outline fades with pulse. The corner brackets below are drawn on top at
            // full opacity, so the corners stay solid.
            drawRect(green.copy(alpha = pulse), origin, cutout, style = Stroke(frameW.toPx()))
            val l = frameLen.toPx()
            val sw = Stroke(frameW.toPx(), cap = StrokeCap.Round)
            val x2 = origin.x + cutout.width
            val y2 = origin.y + cutout.height
            val c = green
            // Eight lines, two per corner, each running l pixels inward along the two edges that
            // meet there. With round caps they form L-shaped brackets.
            drawLine(c, origin, Offset(origin.x + l, origin.y), strokeWidth = sw.width, cap = sw.cap)
            drawLine(c, origin, Offset(origin.x, origin.y + l), strokeWidth = sw.width, cap = sw.cap)
            drawLine(c, Offset(x2, origin.y), Offset(x2 - l, origin.y), strokeWidth = sw.width, cap = sw.cap)
            drawLine(c, Offset(x2, origin.y), Offset(x2, origin.y + l), strokeWidth = sw.width, cap = sw.cap)
            drawLine(c, Offset(origin.x, y2), Offset(origin.x + l, y2), strokeWidth = sw.width, cap = sw.cap)
            drawLine(c, Offset(origin.x, y2), Offset(origin.x, y2 - l), strokeWidth = sw.width, cap = sw.cap)
            drawLine(c, Offset(x2, y2), Offset(x2 - l, y2), strokeWidth = sw.width, cap = sw.cap)
            drawLine(c, Offset(x2, y2), Offset(x2, y2 - l), strokeWidth = sw.width, cap = sw.cap)
        }
    }
}

/**
 * Renders one layout per view-model state: an instruction with an optional hint while scanning, a
 * spinner while confirming, a check mark when done, and a message with action buttons on failure.
 */
@Composable
private fun ScanStatusPanel(
    state: LinkScanViewModel.State,
    onRetry: () -> Unit,
    onScanAgain: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
    ) {
        Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Binding the subject to detail lets each branch read that subtype's fields (hint,
            // message, canRetry) through a smart cast.
            when (val detail = state) {
                is LinkScanViewModel.State.Scanning -> {
                    Text(
                        "Наведите камеру на QR-код на экране компьютера (HEON для Windows или Mac)",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // The hint uses the error colour, so it reads as a warning under the standard
                    // instruction.
                    if (detail.hint != null) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            detail.hint,
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                LinkScanViewModel.State.Confirming -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.size(12.dp))
                        Text("Выполняем вход на компьютере…", style = MaterialTheme.typography.bodyLarge)
                    }
                }
                is LinkScanViewModel.State.Done -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(XionIcons.checkCircle, null, tint = Color(0xFF2FA84F))
                        Spacer(Modifier.size(12.dp))
                        Text("Готово: вход выполнен на компьютере", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                    }
                }
                is LinkScanViewModel.State.Failed -> {
                    Text(detail.message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Retry appears only when the failure allows it. Scanning again is always
                        // offered, so a failed state always has a way out.
                        if (detail.canRetry) OutlinedButton(onClick = onRetry) { Text("Повторить") }
                        Button(onClick = onScanAgain) { Text("Сканировать ещё раз") }
                    }
                }
            }
        }
    }
}

/**
 * Explains why the camera is needed and offers one button whose label and extra instruction depend
 * on whether the denial is permanent; the action itself comes from the caller.
 */
@Composable
private fun CameraPermissionAsk(
    deniedForever: Boolean,
    onAllow: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(XionIcons.qrCodeScanner, null, modifier = Modifier.size(64.dp), tint = Color.White)
        Spacer(Modifier.height(16.dp))
        Text(
            "Чтобы войти в HEON на компьютере, нужна камера: ею телефон считает QR-код " +
                "с экрана компьютера. Снимки никуда не сохраняются и не отправляются.",
            textAlign = TextAlign.Center,
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Extra settings path shown only for a permanent denial, matching the button that then
        // opens settings.
        if (deniedForever) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Доступ к камере выключен. Откройте настройки → «Разрешения» → «Камера» → «Разрешить».",
                textAlign = TextAlign.Center,
                color = Color.White.copy(alpha = 0.8f),
            )
        }
        Spacer(Modifier.height(20.dp))
        Button(onClick = onAllow) {
            Text(if (deniedForever) "Открыть настройки" else "Разрешить камеру")
        }
    }
}

/**
 * Reads the current CAMERA grant from the system. It is used for the initial value and for every
 * recheck on resume.
 */
private fun hasCamera(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Одноразовый хаптик-тик — подтверждение «скан схвачен». Вибратор берётся от нужного SDK
 * ([VibratorManager] с API 31, иначе устаревший [Vibrator]); у устройства может не быть мотора
 * (`hasVibrator`), поэтому перед `vibrate` проверяем и всё завёрнуто в runCatching.
 */
internal fun vibrate(context: Context) {
    // Safe casts give null instead of throwing when the service is missing or of another type. A
    // null vibrator simply skips the vibration below.
    val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
    runCatching {
        if (vibrator != null && vibrator.hasVibrator()) {
            // A one-shot VibrationEffect needs API 26, so older systems fall back to the
            // deprecated millisecond overload with the same 80 ms length.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(VIBRATE_MS)
            }
        }
    }
}

/**
 * Разрешение кадров для анализа — 1280×720; если такого нет, берётся ближайшее большее, затем меньшее.
 */
private val ANALYSIS_RESOLUTION = ResolutionSelector.Builder()
    .setResolutionStrategy(
        ResolutionStrategy(
            Size(1280, 720),
            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
        ),
    )
    .build()
