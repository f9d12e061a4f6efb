/*
 * Converts between WebRTC VideoFrame and Bitmap; encode builds a frame at the given output size
 * and timestamp.
 */
package ru.garsario.garsario.core.calls.effects.processing

import android.graphics.Bitmap
import org.webrtc.VideoFrame

internal interface EffectsFrameCodec129 {
    fun decode(frame: VideoFrame): Bitmap
    fun encode(
        bitmap: Bitmap,
        timestampNs: Long,
        outputWidth: Int,
        outputHeight: Int,
    ): VideoFrame
}
