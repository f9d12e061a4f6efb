/*
 * Draws the chat and call wallpapers in Compose and decides when their tilt motion may run.
 * ChatWallpaper reads mode, motion, strength and autumn settings from the view model and draws one
 * layer per mode. It records that drawing into a graphics layer, wraps the layer in a
 * GlassBackdrop088 and hands it to the content through LocalGlassBackdrop088.
 * rememberWallpaperTilt turns gravity sensor samples into a parallax offset. That offset, like the
 * autumn motion flag from wallpaperMotionActive, is switched off by the animator scale setting,
 * battery saver and the lifecycle state, each watched through a broadcast receiver, content
 * observer or lifecycle observer.
 */
package ru.garsario.garsario.ui.wallpaper

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.Surface

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ru.garsario.garsario.R
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.ChatWallpaperMode
import ru.garsario.garsario.core.theme.ChatWallpapers
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.core.theme.WallpaperTiltTracker
import ru.garsario.garsario.ui.GlassBackdrop088
import ru.garsario.garsario.ui.LocalGlassBackdrop088
import ru.garsario.garsario.ui.heritage.HeritageBackground

/**
 * Passes the stored heritage image URL as adminUrl, which only the Admin mode uses, and an empty
 * content lambda, so nothing is drawn above the wallpaper.
 */
@Composable
fun CallWallpaper(vm: ChatWallpaperViewModel = hiltViewModel()) {
    val settings by vm.appSettings.collectAsStateWithLifecycle()
    ChatWallpaper(settings.heritageImageUrl, Modifier.fillMaxSize(), vm) { }
}

/**
 * Dark palettes get a light 12% black scrim and light palettes a heavy 68% one.
 */
fun callWallpaperScrim(dark: Boolean): Color =
    Color.Black.copy(alpha = if (dark) 0.12f else 0.68f)

/**
 * Chat wallpaper, resolved from the user's preference and the active palette.
 *
 * The wallpaper is recorded into a graphics layer that is shared as the glass
 * backdrop; chat content and the autumn bird overlay are drawn above it.
 */
@Composable
fun ChatWallpaper(
    adminUrl: String?,
    modifier: Modifier = Modifier,
    vm: ChatWallpaperViewModel = hiltViewModel(),
    allowPerching: Boolean = false,
    scrolling: Boolean = false,
    motionOverride: Boolean? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val mode by vm.mode.collectAsStateWithLifecycle()
    val motionPreference by vm.motion.collectAsStateWithLifecycle()
    // A non-null override replaces the stored preference; passing false keeps the wallpaper still
    // whatever the user chose.
    val motion = motionOverride ?: motionPreference
    val strength by vm.strength.collectAsStateWithLifecycle()
    val settings by vm.autumnSettings.collectAsStateWithLifecycle()
    val palette = LocalAppPalette.current
    // Sensor sampling is only requested when motion is on and strength is positive, and
    // rememberWallpaperTilt applies the power and lifecycle policy on top.
    val tilt = rememberWallpaperTilt(mode, motion && strength > 0)
    val lifecycleMotion = wallpaperMotionActive()
    // Theme mode below scales by motion instead of this flag, so its amplitude stays set while the
    // app is paused. Its offset still drops to zero then, because the tilt state is zeroed under
    // the same policy.
    val motionActive = lifecycleMotion && motion && strength > 0
    // The scene survives recomposition; the outer box updates its viewport, and the content and
    // the bird overlay read it.
    val scene = remember { AutumnScene() }
    val sceneLayer = rememberGraphicsLayer()
    val appView = LocalView.current
    // The backdrop is rebuilt only when the recorded layer or the hosting view changes.
    val backdrop = remember(sceneLayer, appView) {
        GlassBackdrop088(sceneLayer, appView.rootView)
    }
    // Clipping keeps the scaled and shifted wallpaper images from painting outside this box.
    Box(
        modifier
            .background(palette.background)
            .clipToBounds()
            .onGloballyPositioned { scene.viewport = it.boundsInRoot() },
    ) {
        // On every layout pass this inner box stores its position in the root on the backdrop, and
        // it binds the current root view again before each recording.
        Box(
            Modifier
                .matchParentSize()
                .background(palette.background)
                .onGloballyPositioned { coordinates ->
                    backdrop.bindRoot093(appView.rootView)
                    backdrop.position =
                        coordinates.positionInRoot()
                }
                .drawWithContent {
                    val root = appView.rootView
                    backdrop.bindRoot093(root)
                    // Record the wallpaper into the shared layer, then draw it.
                    sceneLayer.record {
                        this@drawWithContent.drawContent()
                    }
                    // drawContent only fills the layer, so the layer must be drawn here as well or
                    // the wallpaper would not show on screen.
                    drawLayer(sceneLayer)
                }
        ) {
            when (mode) {
                ChatWallpaperMode.Theme -> {
                    ThemeWallpaperLayer(
                        palette,
                        Modifier.matchParentSize(),
                        tilt,
                        if (motion) strength else 0,
                    )
                }
                ChatWallpaperMode.AutumnLandscape -> {
                    AutumnWallpaperLayer(
                        Modifier.matchParentSize(),
                        tilt,
                        if (motionActive) strength else 0,
                        motionActive,
                        palette.isDark,
                        settings,
                    )
                }
                // The admin image gets no tilt or strength; a null adminUrl is passed on
                // unchanged.
                ChatWallpaperMode.Admin -> HeritageBackground(
                    adminUrl,
                    Modifier.matchParentSize(),
                    0.30f,
                    false,
                ) { }
                // Plain draws nothing over the palette background painted by the boxes above.
                ChatWallpaperMode.Plain -> Unit
            }
        }
        // Content gets the backdrop in every mode, but the autumn scene only in AutumnLandscape
        // and null otherwise.
        CompositionLocalProvider(
            LocalGlassBackdrop088 provides backdrop,
            // Bubbles sample the same rendered autumn scene behind them.
            LocalAutumnScene provides
                scene.takeIf { mode == ChatWallpaperMode.AutumnLandscape },
        ) {
            content()
        }
        // The bird overlay exists only in autumn mode. Perching needs the caller's permission,
        // active motion and a scene with no overlays counted.
        if (mode == ChatWallpaperMode.AutumnLandscape) {
            AutumnBirdOverlay(
                scene,
                allowPerching &&
                    motionActive &&
                    scene.overlays == 0,
                scrolling,
            )
        }
    }
}

/**
 * Two tinted drawables lie over a vertical gradient. The doodles move by the full amplitude and
 * the mountains by 45% of it, so with a tilt x of 0.5 and an amplitude of 20 px the doodles shift
 * 10 px and the mountains 4.5 px.
 */
@Composable
fun ThemeWallpaperLayer(
    palette: AppPalette,
    modifier: Modifier = Modifier,
    tilt: State<Offset>? = null,
    strength: Int = 60,
) {
    val style = remember(palette) { ChatWallpapers.style(palette) }
    val density = LocalDensity.current
    // The strength is turned into a dp amplitude by ChatWallpapers and then into pixels at the
    // current density.
    val amplitude = with(density) { ChatWallpapers.amplitudeDp(strength).dp.toPx() }
    // Modulate multiplies each drawable's colours by style.ink; the filter is rebuilt only when
    // the style changes.
    val ink = remember(style) { ColorFilter.tint(style.ink, BlendMode.Modulate) }
    Box(
        modifier
            .clipToBounds()
            .background(Brush.verticalGradient(listOf(style.top, style.bottom)))
            // A wallpaper is texture, not content; hide it from accessibility.
            .clearAndSetSemantics { },
    ) {
        Image(
            painter = painterResource(R.drawable.chat_wallpaper_mountains_dense),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The scale comes from the smaller side and the amplitude. Tilt is read inside
                    // this graphicsLayer block, so sensor updates redo only the layer properties
                    // and not the composition.
                    val scale = ChatWallpapers.overscan(
                        minOf(size.width, size.height),
                        amplitude,
                    )
                    scaleX = scale
                    scaleY = scale
                    translationX = (tilt?.value?.x ?: 0f) * amplitude * 0.45f
                    translationY = (tilt?.value?.y ?: 0f) * amplitude * 0.45f
                },
            contentScale = ContentScale.Crop,
            alpha = if (palette.isDark) 0.18f else 0.20f,
            colorFilter = ink,
        )
        Image(
            painter = painterResource(R.drawable.chat_wallpaper_doodles_dense),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    val scale = ChatWallpapers.overscan(
                        minOf(size.width, size.height),
                        amplitude,
                    )
                    scaleX = scale
                    scaleY = scale
                    translationX = (tilt?.value?.x ?: 0f) * amplitude
                    translationY = (tilt?.value?.y ?: 0f) * amplitude
                },
            contentScale = ContentScale.Crop,
            alpha = if (palette.isDark) 0.32f else 0.38f,
            colorFilter = ink,
        )
    }
}

@Composable
fun rememberWallpaperTilt(
    mode: ChatWallpaperMode,
    enabled: Boolean,
): State<Offset> {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val rootView = LocalView.current
    val tilt = remember { mutableStateOf(Offset.Zero) }
    // Holds the animator setting as first read; the content observer below updates it later.
    var animationsEnabled by remember { mutableStateOf(wallpaperAnimationsEnabled(context)) }
    val powerManager = remember(context) {
        context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    }
    // Battery saver can be on while animations stay enabled, so it is tracked separately.
    var batterySaverActive by remember {
        mutableStateOf(powerManager?.isPowerSaveMode == true)
    }
    // Each power-save broadcast reads isPowerSaveMode again rather than trusting the intent; the
    // receiver is registered as not exported.
    DisposableEffect(context, powerManager) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receivedContext: Context?, intent: Intent?) {
                batterySaverActive = powerManager?.isPowerSaveMode == true
            }
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        onDispose { context.unregisterReceiver(receiver) }
    }
    DisposableEffect(context) {
        // Follow changes of the global animator duration scale.
        val mainHandler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(mainHandler) {
            override fun onChange(selfChange: Boolean) {
                animationsEnabled = wallpaperAnimationsEnabled(context)
            }
        }
        context.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer,
        )
        onDispose { context.contentResolver.unregisterContentObserver(observer) }
    }
    // A change in any key, such as battery saver turning on, disposes this effect (unregistering
    // and zeroing the tilt) and runs it again with the new values.
    DisposableEffect(
        context,
        owner,
        rootView,
        mode,
        enabled,
        animationsEnabled,
        batterySaverActive,
    ) {
        // Tracks whether the listener is active, so repeated applyState calls neither register
        // twice nor unregister a listener that is not there.
        var registered = false
        // Gravity sampling follows the reduced-motion and battery-saver policy too.
        fun motionAllowed(state: Lifecycle.State): Boolean =
            ChatWallpapers.motionAllowed(
                mode,
                enabled,
                animationsEnabled &&
                    wallpaperAnimationsEnabled(context) &&
                    !batterySaverActive &&
                    powerManager?.isPowerSaveMode != true,
                state.isAtLeast(Lifecycle.State.RESUMED),
            )
        // With no sensor service or no gravity sensor, sensor is null, nothing is ever registered
        // and the tilt stays at zero.
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY)
        val tracker = WallpaperTiltTracker()
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Events with fewer than two values are dropped, since both the x and y readings
                // are indexed.
                if (event.values.size < 2) return
                // Device axes are mapped onto the screen by the current display rotation.
                tilt.value = tracker.ingest(
                    event.values[0],
                    event.values[1],
                    rootView.display?.rotation ?: Surface.ROTATION_0,
                )
            }
            // Accuracy changes are ignored.
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }

        // Moves the listener between registered and unregistered to match the policy for the given
        // lifecycle state.
        fun applyState(state: Lifecycle.State) {
            val allowed = motionAllowed(state)
            if (allowed && !registered && sensor != null) {
                // Start from a fresh filter after an interval without sampling.
                tracker.reset()
                // Stays false if registration fails, so the next lifecycle event tries again.
                registered = sensorManager?.registerListener(
                    listener,
                    sensor,
                    // Sampling period of 50 ms (20 Hz).
                    50_000,
                ) == true
            } else if (!allowed && registered) {
                sensorManager?.unregisterListener(listener)
                registered = false
            }
            // Runs even when nothing was registered, so a disallowed state always leaves the tilt
            // at zero.
            if (!allowed) {
                tracker.reset()
                tilt.value = Offset.Zero
            }
        }

        // Each lifecycle event is re-evaluated against the lifecycle's current state, not the
        // event that arrived.
        val observer = LifecycleEventObserver { _, _ ->
            applyState(owner.lifecycle.currentState)
        }
        owner.lifecycle.addObserver(observer)
        // Also applied at once; if the observer dispatches the same state too, the registered flag
        // makes the repeat harmless.
        applyState(owner.lifecycle.currentState)
        onDispose {
            owner.lifecycle.removeObserver(observer)
            // Unregisters without checking the flag; the tilt reset means disposed callers see no
            // stale offset.
            sensorManager?.unregisterListener(listener)
            tilt.value = Offset.Zero
        }
    }
    return tilt
}

/**
 * Whether wallpaper motion may run: system animations are enabled, battery
 * saver is off and the lifecycle is resumed. The policy is re-read on
 * power-save broadcasts, animator scale changes and lifecycle events.
 */
@Composable
fun wallpaperMotionActive(): Boolean {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Collection is kept active from CREATED upward, so the value follows the move from RESUMED
    // down to STARTED or CREATED when the screen pauses.
    val lifecycleState = owner.lifecycle.currentStateFlow.collectAsStateWithLifecycle(
        minActiveState = Lifecycle.State.CREATED,
    )
    val powerManager = remember(context) {
        context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    }
    // Despite its name, this holds both the animator setting and the battery-saver state.
    var animationsEnabled by remember {
        mutableStateOf(
            wallpaperAnimationsEnabled(context) &&
                powerManager?.isPowerSaveMode != true,
        )
    }
    DisposableEffect(context, owner) {
        fun refresh() {
            animationsEnabled =
                wallpaperAnimationsEnabled(context) &&
                    powerManager?.isPowerSaveMode != true
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receivedContext: Context?, intent: Intent?) {
                refresh()
            }
        }
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) = refresh()
        }
        // The policy is also read again on every lifecycle event, next to the broadcast and
        // settings callbacks.
        val lifecycleObserver = LifecycleEventObserver { _, _ -> refresh() }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        context.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer,
        )
        owner.lifecycle.addObserver(lifecycleObserver)
        onDispose {
            context.unregisterReceiver(receiver)
            context.contentResolver.unregisterContentObserver(observer)
            owner.lifecycle.removeObserver(lifecycleObserver)
        }
    }
    // For example, with animations on and battery saver off but the lifecycle only STARTED, the
    // result is false.
    return animationsEnabled && lifecycleState.value.isAtLeast(Lifecycle.State.RESUMED)
}

fun wallpaperAnimationsEnabled(context: Context): Boolean =
    // From API 26 ValueAnimator reports the system setting; older releases
    // read the global animator duration scale directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ValueAnimator.areAnimatorsEnabled()
    } else {
        // A missing setting counts as 1, so motion is allowed; a scale of 0 turns it off.
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
    }
