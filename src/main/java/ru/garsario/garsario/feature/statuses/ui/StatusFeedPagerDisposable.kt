/*
 * Cancels status media preloading when the feed pager leaves composition, as the object a
 * DisposableEffect returns.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.statuses.media.StatusMediaPreloader114

/**
 * При уходе из ленты отменяет предзагрузку медиа.
 */
internal class StatusFeedPagerDisposable(
    private val scope: CoroutineScope,
    private val mediaPreloader: StatusMediaPreloader114?,
) : DisposableEffectResult {
    override fun dispose() {
        // Cancellation runs in a coroutine launched on scope; a null preloader makes it a no-op.
        scope.launch { mediaPreloader?.cancel() }
    }
}
