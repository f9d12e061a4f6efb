/*
 * Keeps one app-wide motion switch in LocalUiMotionEnabled and provides Compose wrappers that obey
 * it. UiMotionProvider computes the switch from the system animator duration scale and battery
 * saver. It keeps the value current through a settings observer, a power-save broadcast receiver
 * and a resume hook, all removed on dispose. The icon, label, status text, press-scale and
 * list-item helpers read the switch. When it is on they crossfade or tween; when it is off they
 * render statically or use zero-length tweens. Without a provider above them, the local's default
 * of true applies. The text and icon wrappers put semantics on an outer node and clear them on the
 * crossfaded children, so overlapping old and new copies are announced once.
 */
package ru.garsario.garsario.ui.motion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

object UiMotion {
    /**
     * Values above 1 make a pressed element grow slightly, e.g. to 103.5%.
     */
    const val PRESSED_SCALE = 1.035f
    const val PRESS_MS = 110
    const val ELEMENT_MS = 200
    const val COLOR_MS = 200
    const val NAVIGATION_MS = 240
    const val CONTENT_MS = 160

    /**
     * A zero duration makes a tween jump straight to its target, which is how disabled motion is
     * expressed.
     */
    fun duration(enabled: Boolean, milliseconds: Int): Int =
        if (enabled) milliseconds else 0

    /**
     * Scales only when all three flags hold; any false returns the resting scale 1.
     */
    fun pressScale(pressed: Boolean, enabled: Boolean, motion: Boolean): Float =
        if (pressed && enabled && motion) PRESSED_SCALE else 1f
}

val LocalUiMotionEnabled = staticCompositionLocalOf { true }

@Composable
fun LazyItemScope.motionItem(modifier: Modifier = Modifier, enabled: Boolean = true): Modifier {
    // Passing null specs to animateItem disables that part of the item animation, so disabled
    // motion leaves items to appear, move and vanish instantly.
    val motionEnabled = enabled && LocalUiMotionEnabled.current
    return modifier.animateItem(
        fadeInSpec = motionEnabled.takeIf { it }?.let { tween(200) },
        placementSpec = motionEnabled.takeIf { it }?.let { tween(200) },
        fadeOutSpec = motionEnabled.takeIf { it }?.let { tween(160) }
    )
}

@Composable
fun UiMotionProvider(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // getSystemService may return null; isWrappedMotionEnabled treats null as power saver off.
    val powerManager = remember(context) { context.getSystemService(PowerManager::class.java) }
    // The first value is read synchronously so the first frame already reflects system settings.
    val motionEnabled = remember(context) {
        mutableStateOf(isWrappedMotionEnabled(context, powerManager))
    }

    // Keyed on context and lifecycle; a change to either unregisters everything and registers
    // again against the new pair.
    DisposableEffect(context, lifecycle) {
        // A main-looper handler makes settings changes arrive on the main thread, where the state
        // is written.
        val handler = Handler(Looper.getMainLooper())
        val animatorScaleObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                motionEnabled.value = isWrappedMotionEnabled(context, powerManager)
            }
        }
        val powerSaveReceiver = object : BroadcastReceiver() {
            override fun onReceive(receivedContext: Context?, intent: Intent?) {
                motionEnabled.value = isWrappedMotionEnabled(context, powerManager)
            }
        }
        // Re-reads on every resume, independently of the two callbacks.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                motionEnabled.value = isWrappedMotionEnabled(context, powerManager)
            }
        }

        // notifyForDescendants is false, so only this exact setting URI triggers the observer.
        context.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            animatorScaleObserver
        )
        // The receiver is registered as not exported and listens only for the power-save mode
        // change action.
        ContextCompat.registerReceiver(
            context,
            powerSaveReceiver,
            IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        lifecycle.addObserver(lifecycleObserver)

        // Each of the three registrations is undone here, so nothing holds the context after the
        // provider leaves composition.
        onDispose {
            context.contentResolver.unregisterContentObserver(animatorScaleObserver)
            context.unregisterReceiver(powerSaveReceiver)
            lifecycle.removeObserver(lifecycleObserver)
        }
    }

    // Reading the state here recomposes the provider on change. Because the local is static, the
    // whole content subtree recomposes.
    CompositionLocalProvider(LocalUiMotionEnabled provides motionEnabled.value, content = content)
}

// Motion is off when system animations are disabled or battery saver is on.
private fun isWrappedMotionEnabled(context: Context, powerManager: PowerManager?): Boolean {
    // Any failure reading the setting or power state turns motion off.
    return try {
        // A missing setting defaults to 1, meaning motion stays on; a scale of 0.5 still counts as
        // enabled, and only 0 disables it.
        val animatorScale =
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        val powerSaveMode = powerManager?.isPowerSaveMode == true
        animatorScale > 0f && !powerSaveMode
    } catch (e: Exception) {
        false
    }
}

@Composable
fun motionColor(tint: Color): Color {
    val motionEnabled = LocalUiMotionEnabled.current
    // An unspecified tint is passed through unanimated, so a Material icon keeps its untinted
    // rendering.
    return if (tint == Color.Unspecified) {
        tint
    } else {
        // The duration drops to 0 when motion is off, so colour changes apply immediately.
        animateColorAsState(
            targetValue = tint,
            animationSpec = tween(UiMotion.duration(motionEnabled, 200)),
            label = "iconColor"
        ).value
    }
}

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current
) {
    val motionEnabled = LocalUiMotionEnabled.current
    val motionTint = motionColor(tint)
    // The size is fixed at 24dp after the caller's modifiers. The outer semantics replace the
    // children's, and the description is set only when non-null, leaving a decorative icon with
    // none.
    val iconModifier = modifier
        .size(24.dp)
        .clearAndSetSemantics {
            if (contentDescription != null) {
                this.contentDescription = contentDescription
            }
        }
    // The static branch uses the raw tint, bypassing the animated colour.
    if (!motionEnabled) {
        androidx.compose.material3.Icon(
            imageVector = imageVector,
            contentDescription = null,
            modifier = iconModifier,
            tint = tint
        )
    } else {
        // Swapping to a different ImageVector fades the old and new vectors over 160 ms. Inner
        // icons pass a null description because the outer node already carries it.
        Crossfade(
            targetState = imageVector,
            modifier = iconModifier,
            animationSpec = tween(160),
            label = "iconVector"
        ) { vector ->
            androidx.compose.material3.Icon(
                imageVector = vector,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                tint = motionTint
            )
        }
    }
}

@Composable
fun MotionLabel(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    style: TextStyle = LocalTextStyle.current
) {
    val motionEnabled = LocalUiMotionEnabled.current
    val motionColor = motionColor(color)
    // The label's text is exposed once here; the inner Text nodes are cleared so both crossfading
    // copies are not read.
    val labelModifier = modifier.clearAndSetSemantics {
        this.text = AnnotatedString(text)
    }
    if (!motionEnabled) {
        Text(
            text = text,
            modifier = labelModifier,
            color = color,
            maxLines = 1,
            style = style
        )
    } else {
        // A text change fades the previous string out while the new one fades in.
        Crossfade(targetState = text, modifier = labelModifier, animationSpec = tween(160), label = "label") { value ->
            Text(
                text = value,
                modifier = Modifier.clearAndSetSemantics { },
                color = motionColor,
                maxLines = 1,
                style = style
            )
        }
    }
}

@Composable
fun Icon(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current
) {
    // Plain pass-through with no fixed size, crossfade or semantics override; the description goes
    // straight to the Material icon.
    androidx.compose.material3.Icon(
        painter = painter,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint
    )
}

@Composable
fun Icon(
    bitmap: ImageBitmap,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current
) {
    // Same pass-through as the painter overload, for bitmaps.
    androidx.compose.material3.Icon(
        bitmap = bitmap,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint
    )
}

@Composable
fun Modifier.pressMotion(source: MutableInteractionSource, enabled: Boolean): Modifier {
    val scale = motionPressScale(source, enabled)
    // Scaling in a graphics layer changes only the drawn size; layout and neighbours are
    // unaffected.
    return graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

@Composable
fun motionPressScale(source: MutableInteractionSource, enabled: Boolean): Float {
    // The caller must pass the same interaction source its clickable uses, or presses are never
    // seen.
    val pressed by source.collectIsPressedAsState()
    val motionEnabled = LocalUiMotionEnabled.current
    // A disabled element or disabled motion targets 1. With motion off the duration is 0, so the
    // scale snaps back at once.
    val scale by animateFloatAsState(
        targetValue = UiMotion.pressScale(pressed, enabled, motionEnabled),
        animationSpec = tween(UiMotion.duration(motionEnabled, 110)),
        label = "buttonPress"
    )
    return scale
}

@Composable
fun MotionStatusText(
    text: String?,
    color: Color,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null
) {
    val motionEnabled = LocalUiMotionEnabled.current
    // The animated colour feeds only the crossfading branch; the static branch below uses the raw
    // colour.
    val motionColor by animateColorAsState(
        targetValue = color,
        animationSpec = tween(UiMotion.duration(motionEnabled, 200)),
        label = "statusColor"
    )
    // The marquee starts after 2.5 s and repeats indefinitely. It is used only while motion is on;
    // the static branch ellipsizes instead.
    val statusMarqueeModifier = Modifier
        .fillMaxWidth()
        .basicMarquee(
            iterations = Int.MAX_VALUE,
            initialDelayMillis = 2_500
        )
    // The minimum height keeps space reserved when the text is null or empty. Blank or null text
    // sets no text semantics at all.
    val statusBoxModifier = modifier
        .heightIn(min = 20.dp)
        .clearAndSetSemantics {
            text?.takeIf { it.isNotBlank() }?.let { this.text = AnnotatedString(it) }
        }
    Box(
        modifier = statusBoxModifier,
        contentAlignment = Alignment.TopStart
    ) {
        if (!motionEnabled) {
            Text(
                text = text.orEmpty(),
                modifier = Modifier
                    .fillMaxWidth()
                    .clearAndSetSemantics { },
                color = color,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelLarge.copy(textAlign = textAlign ?: TextAlign.Unspecified)
            )
        } else {
            // Null becomes an empty string, so clearing the status fades the old text out rather
            // than removing it abruptly.
            Crossfade(
                targetState = text.orEmpty(),
                modifier = Modifier.fillMaxWidth(),
                animationSpec = tween(160),
                label = "statusText"
            ) { current ->
                Text(
                    text = current,
                    modifier = statusMarqueeModifier.clearAndSetSemantics { },
                    color = motionColor,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge.copy(textAlign = textAlign ?: TextAlign.Unspecified)
                )
            }
        }
    }
}
