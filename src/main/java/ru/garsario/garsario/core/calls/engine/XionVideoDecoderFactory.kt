/*
 * Picks a decoder per codec: VP9 always goes to the software decoder factory, and every other
 * codec goes to a WrappedVideoDecoderFactory built from the given EGL context, which may be null.
 */
package ru.garsario.garsario.core.calls.engine

import org.webrtc.EglBase
import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory
import org.webrtc.WrappedVideoDecoderFactory

/**
 * VP9 → программный декодер ([SoftwareVideoDecoderFactory]); остальные кодеки — через
 * [WrappedVideoDecoderFactory].
 */
internal class XionVideoDecoderFactory(egl: EglBase.Context?) : VideoDecoderFactory {
    private val wrapped = WrappedVideoDecoderFactory(egl)
    private val sw = SoftwareVideoDecoderFactory()

    override fun createDecoder(info: VideoCodecInfo): VideoDecoder? =
        if (info.name.equals("VP9", ignoreCase = true)) sw.createDecoder(info)
        else wrapped.createDecoder(info)

    /**
     * The advertised codec list comes only from the wrapped factory, not the software one.
     */
    override fun getSupportedCodecs(): Array<VideoCodecInfo> = wrapped.supportedCodecs
}
