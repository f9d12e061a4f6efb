/*
 * Renders one story image by decoding a URL through the StatusMediaRuntime114 taken from
 * LocalStoryMedia114. The result, the failure flag and the alive flag are rebuilt whenever the
 * runtime, url, captured owner or enabled changes. A launched effect resets them, reports loading,
 * then asks the runtime to decode, and writes the outcome only through a commit gate checked
 * against the alive flag. The Box then shows the bitmap, a failure text or a spinner.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import coil3.request.SuccessResult
import coil3.toBitmap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import ru.garsario.garsario.feature.statuses.media.StatusMediaRuntime114

/**
 * Defaults to null, so without a provider an enabled image reports failure at once.
 */
val LocalStoryMedia114 = staticCompositionLocalOf<StatusMediaRuntime114?> { null }

@Composable
fun StoryImage114(
    url: String,
    description: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Fit,
    enabled: Boolean = true,
    onReady: () -> Unit = {},
    onFailed: () -> Unit = {},
    onLoading: () -> Unit = {},
    size: Int = 1600,
    showIndicators: Boolean = true
) {
    val runtime = LocalStoryMedia114.current
    // The owner is part of every remember and effect key, so a new owner restarts loading with
    // fresh state.
    val owner = runtime?.captureOwner()
    val result = remember(runtime, url, owner, enabled) { mutableStateOf<SuccessResult?>(null) }
    val failed = remember(runtime, url, owner, enabled) { mutableStateOf(false) }
    // Cleared on dispose so late decode callbacks are ignored.
    val alive = remember(runtime, url, owner, enabled) { AtomicBoolean(enabled) }
    // The running effect calls the latest callbacks without restarting when the caller passes new
    // lambdas.
    val onReadyState = rememberUpdatedState(onReady)
    val onFailedState = rememberUpdatedState(onFailed)
    val onLoadingState = rememberUpdatedState(onLoading)
    DisposableEffect(alive) { onDispose { alive.set(false) } }
    LaunchedEffect(runtime, url, owner, enabled) {
        // Reset first so a key change never shows the previous URL's bitmap or error; onLoading
        // fires even when disabled.
        result.value = null
        failed.value = false
        onLoadingState.value()
        if (!enabled) return@LaunchedEffect
        if (runtime == null || owner == null) {
            failed.value = true
            onFailedState.value()
            return@LaunchedEffect
        }
        try {
            runtime.decodePhoto(
                owner = owner,
                url = url,
                width = size,
                height = size,
                commit = { block -> if (alive.get()) {
                    block()
                    true
                } else false },
                onResult = { decoded ->
                    if (decoded is SuccessResult) {
                        result.value = decoded
                        onReadyState.value()
                    } else {
                        failed.value = true
                        onFailedState.value()
                    }
                }
            )
        } catch (error: CancellationException) {
            // Rethrown so that a key change or leaving composition stops the work instead of
            // reporting a failure.
            throw error
        } catch (_: Exception) {
            // Other exceptions count as failure only while this image is still alive.
            if (alive.get()) {
                failed.value = true
                onFailedState.value()
            }
        }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        if (enabled && alive.get()) {
            // A bitmap is drawn only when fence for the owner returns true; a null owner or
            // runtime withholds it even if a result exists.
            val ready = if (owner == null) null else runtime?.fence(owner) {} == true
            val loaded = if (ready == true) result.value else null
            if (loaded != null) {
                Image(
                    bitmap = loaded.image.toBitmap().asImageBitmap(),
                    contentDescription = description,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = scale
                )
            } else if (failed.value && showIndicators) {
                // Failure message, shown only when showIndicators is true.
                Text("Не удалось загрузить историю")
            } else if (showIndicators) {
                CircularProgressIndicator()
            }
        }
    }
}
