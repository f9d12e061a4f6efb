package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.EglBase
import org.webrtc.VideoTrack

@Composable
fun CallVideo(
    track: VideoTrack,
    egl: EglBase.Context,
    mirror: Boolean,
    /** `true` renders through [CallTextureVideoView], otherwise through [CallVideoView]. */
    overlay: Boolean,
    modifier: Modifier = Modifier,
    /**
     * `false` (default) scales the frame to FILL the view, cropping any overflow.
     * `true` scales to FIT so the whole frame is visible.
     */
    fit: Boolean = false,
) {
    // Each branch is its own call site, so toggling overlay releases the current view through
    // onRelease and builds the other view type.
    if (overlay) {
        // factory runs only when the view is created, so a later change of egl is not applied to
        // an existing view.
        AndroidView(
            modifier = modifier,
            factory = { ctx -> CallTextureVideoView(ctx, egl) },
            update = { view -> view.bind(track, mirror, fit) },
            onRelease = { it.dispose() },
        )
    } else {
        AndroidView(
            modifier = modifier,
            factory = { ctx -> CallVideoView(ctx, egl = egl, overlay = overlay) },
            update = { view -> view.bind(track, mirror, fit) },
            onRelease = { it.dispose() },
        )
    }
}
