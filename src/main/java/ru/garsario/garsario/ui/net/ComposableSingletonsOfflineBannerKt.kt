/*
 * Holds a composable lambda for an animated-content slot that draws OfflinePill only when the
 * given network status is non-null.
 */
package ru.garsario.garsario.ui.net

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import ru.garsario.garsario.core.net.NetStatus

internal object ComposableSingletonsOfflineBannerKt {

    @Suppress("ComposableLambdaParameterNaming")
    val lambda250551198: @Composable AnimatedContentScope.(NetStatus?) -> Unit =
        { status: NetStatus? ->
            if (status != null) {
                OfflinePill(status)
            }
        }
}
