/*
 * Picks an encoder per codec: VP9 goes to the software encoder factory, and every other codec goes
 * to a DefaultVideoEncoderFactory built from the EGL context with both of its boolean options on.
 */
package ru.garsario.garsario.core.calls.engine

import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory

/** VP9 → программный кодер ([SoftwareVideoEncoderFactory]); остальные кодеки — через
 *  [DefaultVideoEncoderFactory]. */
internal class XionVideoEncoderFactory(egl: EglBase.Context?) : VideoEncoderFactory {
    private val hw = DefaultVideoEncoderFactory(egl, true, true)
    private val sw = SoftwareVideoEncoderFactory()

    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? =
        if (info.name.equals("VP9", ignoreCase = true)) sw.createEncoder(info)
        else hw.createEncoder(info)

    /**
     * Supported codecs come only from the default factory.
     */
    override fun getSupportedCodecs(): Array<VideoCodecInfo> = hw.supportedCodecs
}
