package ru.garsario.garsario.feature.calls.screen

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.TextureView
import java.util.concurrent.CountDownLatch
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.ThreadUtils
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * A TextureView that renders a WebRTC video track through its own [EglRenderer].
 *
 * - [dispose] detaches the track and releases the renderer.
 * - Releasing the EGL surface waits for the renderer thread before Android destroys the Surface.
 */
class CallTextureVideoView(
    context: Context,
    egl: EglBase.Context,
) : TextureView(context), TextureView.SurfaceTextureListener, VideoSink {

    private val renderer = EglRenderer("heon-local-preview")
    private var track: VideoTrack? = null
    private var fit = false
    @Volatile private var frameRatio = 1f
    @Volatile private var released = false

    init {
        isOpaque = false
        renderer.init(egl, EglBase.CONFIG_RGBA, GlRectDrawer())
        surfaceTextureListener = this
    }

    fun bind(next: VideoTrack, mirror: Boolean, fit: Boolean) {
        if (released) return
        this.fit = fit
        renderer.setMirror(mirror)
        layoutVideo()

        val old = track
        // Mirror and fit were already applied above, so rebinding the same track still updates
        // them.
        if (old === next) return
        if (old != null) runCatching { old.removeSink(this) }
        // Cleared before addSink so a failed add leaves no track recorded for dispose to detach.
        track = null
        runCatching {
            next.addSink(this)
            track = next
        }
    }

    override fun onFrame(frame: VideoFrame) {
        if (released) return
        // Zero height is clamped to 1 so the division never fails; a 1280×720 frame gives about
        // 1.78.
        val nextRatio = frame.rotatedWidth.toFloat() / frame.rotatedHeight.coerceAtLeast(1)
        if (nextRatio != frameRatio) {
            frameRatio = nextRatio
            // onFrame runs off the UI thread, so layout is posted; released is checked again
            // because dispose may run before the post does.
            post { if (!released) layoutVideo() }
        }
        renderer.onFrame(frame)
    }

    private fun layoutVideo() {
        if (width <= 0 || height <= 0) return
        val viewRatio = width.toFloat() / height
        // Without fit the renderer crops the frame to the view's aspect ratio; with fit the whole
        // frame is drawn and the view is scaled down to letterbox it.
        renderer.setLayoutAspectRatio(if (fit) 0f else viewRatio)
        val matrix = Matrix()
        if (fit) {
            // Example: a square view showing a 2:1 frame scales Y to 0.5 around the centre,
            // leaving bars above and below.
            matrix.setScale(
                if (viewRatio > frameRatio) frameRatio / viewRatio else 1f,
                if (viewRatio < frameRatio) viewRatio / frameRatio else 1f,
                width / 2f,
                height / 2f,
            )
        }
        setTransform(matrix)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        if (!released) {
            renderer.createEglSurface(surface)
            layoutVideo()
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        layoutVideo()
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        if (!released) {
            // Blocks until the renderer thread has dropped the EGL surface; returning true then
            // lets the view release the SurfaceTexture, so no frame is drawn into a dead surface.
            val done = CountDownLatch(1)
            renderer.releaseEglSurface { done.countDown() }
            ThreadUtils.awaitUninterruptibly(done)
        }
        return true
    }

    /** Detaches the track and releases the renderer; later calls do nothing. */
    fun dispose() {
        if (released) return
        // Set before release so onFrame, bind and the surface callbacks stop touching the
        // renderer.
        released = true
        track?.let { runCatching { it.removeSink(this) } }
        track = null
        renderer.release()
    }
}
