/*
 * Converts WebRTC video frames to upright ARGB bitmaps for effects processing and converts
 * processed bitmaps back into I420 frames. decode scales the incoming buffer to the size chosen by
 * EffectsPixels129.fit, reads it as I420 planes, and rotates the pixels by the frame's rotation.
 * encode goes the other way: it fills a new I420 buffer from the bitmap and rescales it only when
 * the requested output size differs. Each temporary buffer is released in a finally or catch
 * block, so only the returned frame keeps a reference.
 */
package ru.garsario.garsario.core.calls.effects.processing

import android.graphics.Bitmap
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

class I420EffectsFrameCodec129 : EffectsFrameCodec129 {
    override fun decode(frame: VideoFrame): Bitmap {
        val source = frame.buffer
        val size = EffectsPixels129.fit(source.width, source.height)
        val width = size.first
        val height = size.second
        val scaled = source.cropAndScale(0, 0, source.width, source.height, width, height)
        val pixels = try {
            val i420 = requireNotNull(scaled.toI420())
            try {
                EffectsPixels129.fromI420(
                    width, height,
                    i420.dataY, i420.strideY,
                    i420.dataU, i420.strideU,
                    i420.dataV, i420.strideV
                )
            } finally { i420.release() }
        } finally { scaled.release() }
        // After rotation the bitmap is upright. For 90 or 270 degrees, width and height swap, so a
        // 640x480 buffer at rotation 90 becomes a 480x640 bitmap.
        val rotated = EffectsPixels129.rotate(pixels, width, height, frame.rotation)
        return Bitmap.createBitmap(
            rotated,
            if (frame.rotation % 180 == 0) width else height,
            if (frame.rotation % 180 == 0) height else width,
            Bitmap.Config.ARGB_8888
        )
    }

    override fun encode(bitmap: Bitmap, timestampNs: Long, outputWidth: Int, outputHeight: Int): VideoFrame {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

        val yuv = JavaI420Buffer.allocate(bitmap.width, bitmap.height)
        try {
            EffectsPixels129.toI420(
                pixels, bitmap.width, bitmap.height,
                yuv.dataY, yuv.strideY,
                yuv.dataU, yuv.strideU,
                yuv.dataV, yuv.strideV
            )
        } catch (error: Throwable) {
            // The buffer is released only on failure. On success it is either handed to the
            // returned frame or released after scaling.
            yuv.release()
            throw error
        }
        if (bitmap.width == outputWidth && bitmap.height == outputHeight) {
            // The frame takes ownership of yuv, so the caller must release it. Rotation is 0
            // because the bitmap is already upright.
            return VideoFrame(yuv, 0, timestampNs)
        }
        val scaled = try { 
            yuv.cropAndScale(0, 0, bitmap.width, bitmap.height, outputWidth, outputHeight) 
        } finally { 
            // The scaled buffer is separate from yuv, so the source can be released as soon as
            // cropAndScale returns.
            yuv.release() 
        }
        val out = try {
            // The buffer from toI420 holds its own reference, so releasing scaled afterwards
            // leaves out valid.
            requireNotNull(scaled.toI420())
        } finally {
            scaled.release()
        }
        return VideoFrame(out, 0, timestampNs)
    }
}
