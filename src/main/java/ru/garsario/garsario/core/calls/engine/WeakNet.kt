package ru.garsario.garsario.core.calls.engine

const val AUDIO_START_BPS = 32_000
/**
 * The 32 kbps start rate plus 24 gives the 56 kbps audio cap.
 */
const val AUDIO_BANDWIDTH_KBPS = AUDIO_START_BPS / 1000 + 24

// Audio steps from lowest to highest bitrate; the SDP rewrite and the stat estimate both walk it.
val AUDIO_STEPS = listOf(
    AudioStep(16_000, 40),
    AudioStep(24_000, 40),
    AudioStep(32_000, 20),
    AudioStep(40_000, 20),
)

const val AUDIO_START_STEP = 2 // index of the 32 kbps / 20 ms step

fun tuneOpusForWeakNet(sdp: String, ptime: Int): String {
    val nl = if (sdp.contains("\r\n")) "\r\n" else "\n"
    val lines = sdp.split(Regex("\r\n|\n"))
    val pt = lines.firstNotNullOfOrNull { Regex("^a=rtpmap:(\\d+) opus/48000").find(it)?.groupValues?.get(1) }
        ?: return sdp // no Opus, nothing to tune
    // The average-bitrate ceiling is the top step, 40000, so every step fits under it.
    val fmtp = "minptime=10;useinbandfec=1;usedtx=1;maxaveragebitrate=${AUDIO_STEPS.last().bps};stereo=0;cbr=0"
    var inAudio = false
    val out = ArrayList<String>(lines.size + 4)
    for (line in lines) {
        when {
            // new media section: track whether it is audio
            line.startsWith("m=") -> {
                inAudio = line.startsWith("m=audio")
                out += line
            }
            // An audio section without its own c= line gets no b=AS cap.
            inAudio && line.startsWith("c=") -> {
                out += line
                // audio bandwidth cap right after the connection line
                out += "b=AS:${AUDIO_BANDWIDTH_KBPS}"
            }
            // our own rate advisories replace coexisting b=/a=ptime lines on rewrite
            inAudio && (line.startsWith("b=AS:") || line.startsWith("a=ptime:") || line.startsWith("a=maxptime:")) -> Unit
            // Old ptime, maxptime and b=AS lines in audio are dropped, so tuning an already tuned
            // SDP does not duplicate them.
            line.startsWith("a=rtpmap:$pt opus/48000") -> {
                out += line
                out += "a=ptime:$ptime"
                out += "a=maxptime:60"
            }
            line.startsWith("a=fmtp:$pt ") -> out += "a=fmtp:$pt $fmtp"
            else -> out += line
        }
    }
    return out.joinToString(nl)
}
