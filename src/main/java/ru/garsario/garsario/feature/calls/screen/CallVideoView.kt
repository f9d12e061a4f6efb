package ru.garsario.garsario.feature.calls.screen

import android.content.Context
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

class CallVideoView(
    context: Context,
    egl: EglBase.Context,
    overlay: Boolean,
) : SurfaceViewRenderer(context) {
    private var track: VideoTrack? = null
    private var released = false

    init {
        init(egl, null)
        setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        setEnableHardwareScaler(false)
        if (overlay) {
            setZOrderMediaOverlay(true)
        }
    }

    /**
     * (Re)binds a track and applies mirroring and scaling. Binding the same
     * track again only updates mirroring and scaling, so it is safe in a
     * Compose `update` block. Does nothing once disposed.
     */
    fun bind(next: VideoTrack, mirror: Boolean, fit: Boolean = false) {
        if (released) return
        setMirror(mirror)
        // Scaling is set before the sink is attached.
        setScalingType(
            if (fit) RendererCommon.ScalingType.SCALE_ASPECT_FIT
            else RendererCommon.ScalingType.SCALE_ASPECT_FILL,
        )
        // Rebinding the same track must not add a second sink, so only mirroring and scaling are
        // updated.
        if (next == track) return
        // Removes the previous track's sink first so two tracks never draw into this renderer.
        detach()
        try {
            next.addSink(this)
            track = next
        } catch (throwable: RuntimeException) {
            // Leaving track null lets the next bind with this track try again.
            track = null
        }
    }

    private fun detach() {
        val current = track ?: return
        // Cleared before removeSink so the state stays cleared even if removal throws.
        track = null
        try {
            current.removeSink(this)
        } catch (throwable: RuntimeException) {
            Unit
        }
    }

    fun dispose() {
        if (released) return
        // Set first, so a repeated dispose or a later bind does nothing.
        released = true
        detach()
        release()
    }
}
