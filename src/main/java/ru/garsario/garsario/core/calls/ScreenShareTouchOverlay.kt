package ru.garsario.garsario.core.calls

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View

/**
 * A drawable added to the host view's overlay that draws a dot at every touch point on the
 * host, fading each dot out after its finger is released.
 */
internal class ScreenShareTouchOverlay(private val host: View) : Drawable() {

    private class Touch(var x: Float, var y: Float, var releasedAt: Long? = null)

    private val touches = LinkedHashMap<Int, Touch>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val hostOffset = IntArray(2)
    private var showing = false
    private var fadingKey = -1

    /**
     * When the host's size changes, the dots' positions belong to the old layout, so they are
     * dropped and the bounds follow the host's new size.
     */
    private val layout = View.OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return@OnLayoutChangeListener
        clear()
        setBounds(0, 0, right - left, bottom - top)
    }

    // Redraws on posted frames while a release fade of [FADE_MS] milliseconds is running.
    private val nextFrame = Runnable { invalidateSelf() }

    fun show() {
        // Repeated show() or hide() calls do nothing, so the listener and overlay are added or
        // removed at most once.
        if (showing) return
        showing = true
        setBounds(0, 0, host.width, host.height)
        host.addOnLayoutChangeListener(layout)
        host.overlay.add(this)
    }

    fun hide() {
        if (!showing) return
        showing = false
        host.removeOnLayoutChangeListener(layout)
        host.overlay.remove(this)
        clear()
    }

    fun onTouch(event: MotionEvent) {
        // Only touchscreen input gets dots.
        if (!showing || event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN).not()) return
        // Work in host-local coordinates, since the overlay's origin is the host's top-left.
        host.getLocationInWindow(hostOffset)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new gesture drops any dots still held from a previous one; released dots
                // keep fading out.
                touches.entries.removeAll { it.value.releasedAt == null }
                add(event, event.actionIndex)
            }
            MotionEvent.ACTION_POINTER_DOWN -> add(event, event.actionIndex)
            MotionEvent.ACTION_MOVE -> {
                for (index in 0 until event.pointerCount) {
                    // Released dots stay where the finger lifted while they fade.
                    val touch = touches[event.getPointerId(index)]?.takeIf { it.releasedAt == null } ?: continue
                    touch.x = event.getX(index) - hostOffset[0]
                    touch.y = event.getY(index) - hostOffset[1]
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val index = event.actionIndex
                touches[event.getPointerId(index)]?.let {
                    it.x = event.getX(index) - hostOffset[0]
                    it.y = event.getY(index) - hostOffset[1]
                    // Starting the release time begins this dot's fade in draw().
                    it.releasedAt = SystemClock.uptimeMillis()
                }
            }
            // A cancelled gesture drops every dot at once, fading ones included.
            MotionEvent.ACTION_CANCEL -> clear()
            else -> Unit
        }
        invalidateSelf()
    }

    private fun add(event: MotionEvent, index: Int) {
        val id = event.getPointerId(index)
        // A dot still fading under this pointer id moves to a key no pointer uses.
        touches.remove(id)?.takeIf { it.releasedAt != null }?.let { touches[fadingKey--] = it }
        touches[id] = Touch(
            x = event.getX(index) - hostOffset[0],
            y = event.getY(index) - hostOffset[1],
        )
    }

    fun clear() {
        // With nothing drawn, there is no frame to cancel or redraw.
        if (touches.isEmpty()) return
        touches.clear()
        unscheduleSelf(nextFrame)
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        val density = host.resources.displayMetrics.density
        var releasing = false
        val iterator = touches.values.iterator()
        while (iterator.hasNext()) {
            val touch = iterator.next()
            val releasedAt = touch.releasedAt
            val elapsed = releasedAt?.let { now - it }
            if (elapsed != null && elapsed >= FADE_MS) {
                iterator.remove()
                continue
            }
            // Example: 175 ms after release, progress is 0.5, so the radius is 14.5 dp, the outer
            // ring's alpha is 109 and the inner circles' alpha is 122.
            val progress = elapsed?.let { it / FADE_MS.toFloat() } ?: 0f
            if (elapsed != null) releasing = true
            // Three circles: a dark ring 2 dp wider, a white disc, then a centre 2 dp smaller. The
            // radius grows from 12 to 17 dp while fading.
            val radius = (12f + 5f * progress) * density
            paint.color = 0xFF102721.toInt()
            paint.alpha = (218f * (1f - progress)).toInt()
            canvas.drawCircle(touch.x, touch.y, radius + 2f * density, paint)
            paint.color = 0xFFFFFFFF.toInt()
            paint.alpha = (245f * (1f - progress)).toInt()
            canvas.drawCircle(touch.x, touch.y, radius, paint)
            paint.color = 0xFF087D68.toInt()
            paint.alpha = (245f * (1f - progress)).toInt()
            canvas.drawCircle(touch.x, touch.y, radius - 2f * density, paint)
        }
        // Only fading dots need frames about 16 ms apart; held dots redraw on touch events.
        if (releasing) scheduleSelf(nextFrame, now + 16L)
    }

    /**
     * Alpha and colour filters are ignored because each dot sets its own alpha.
     */
    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit
    @Suppress("DeprecatedCallableAddReplaceWith")
    @Deprecated("Deprecated in Drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private companion object {
        const val FADE_MS = 350L
    }
}
