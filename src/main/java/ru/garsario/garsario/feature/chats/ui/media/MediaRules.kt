/*
 * Pure helpers for chat media: they choose sizes, bitrates and file names for photos, videos,
 * voice notes and files, and turn raw levels into waveform bars for display. For video,
 * needsCompression decides from size, codec, container, resolution, frame rate and measured
 * bitrate whether to re-encode, using videoOutputSize, effectiveFps and videoBitrate, which also
 * work as standalone functions. Shown attachments go through kindOf, which maps the stored kind
 * string onto Kind, and then through label or barsFor. The object holds no mutable state, so its
 * functions can be called in any order.
 */
package ru.garsario.garsario.feature.chats.ui.media

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlin.text.Charsets

import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.Attachment

object MediaRules {
    // ===== Голосовое сообщение =====
    const val VOICE_MIME = "audio/mp4"
    const val VOICE_NAME = "voice.m4a"
    const val VOICE_CHANNELS = 1
    const val VOICE_SAMPLE_RATE = 24_000
    const val VOICE_BITRATE = 32_000
    const val VOICE_FALLBACK_SAMPLE_RATE = 44_100
    const val MIN_VOICE_MS = 800L
    const val MAX_VOICE_MS = 1_200_000L
    const val AMPLITUDE_PERIOD_MS = 120L
    const val WAVE_BARS = 40

    const val PHOTO_MIME = "image/webp"
    const val PHOTO_EXT = "webp"
    const val JPEG_MIME = "image/jpeg"
    const val GIF_MIME = "image/gif"
    const val PHOTO_MAX_SIDE = 1600
    const val PHOTO_QUALITY = 80
    const val PHOTO_HD_QUALITY = 90
    const val PHOTO_HD_MAX_SIDE = 3840

    const val VIDEO_MIME = "video/mp4"

    const val VIDEO_CAPTURE_LIMIT_SEC = 180

    const val VIDEO_AUDIO_BITRATE = 96_000

    const val VIDEO_HD_ENABLED = false

    const val ALBUM_TILES = 4

    enum class VideoQuality(val shortSide: Int) {
        Hd(1080),
        Standard(720),
        Low(360),
    }

    const val VIDEO_BITRATE_720P = 2_000_000

    const val MIN_BUBBLE_RATIO = 0.5f
    const val MAX_BUBBLE_RATIO = 2.5f

    /**
     * 23 MiB, which is 24,117,248 bytes; it is the default size limit in needsCompression.
     */
    const val MAX_ATTACHMENT_BYTES = 23L * 1024 * 1024

    /**
     * mapOf keeps insertion order, so extensionForMime's fallback search returns the first
     * extension listed for a MIME type.
     */
    private val KNOWN_MIME = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
        "gif" to "image/gif", "webp" to "image/webp", "heic" to "image/heic", "heif" to "image/heif",
        "bmp" to "image/bmp",
        "mp4" to "video/mp4", "m4v" to "video/mp4", "mov" to "video/quicktime",
        "3gp" to "video/3gpp", "webm" to "video/webm", "mkv" to "video/x-matroska",
        "m4a" to "audio/mp4", "aac" to "audio/aac", "mp3" to "audio/mpeg",
        "ogg" to "audio/ogg", "opus" to "audio/ogg", "wav" to "audio/wav", "amr" to "audio/amr",
        "pdf" to "application/pdf", "txt" to "text/plain", "csv" to "text/csv",
        "rtf" to "application/rtf",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "ppt" to "application/vnd.ms-powerpoint",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "odt" to "application/vnd.oasis.opendocument.text",
        "ods" to "application/vnd.oasis.opendocument.spreadsheet",
        "zip" to "application/zip", "rar" to "application/vnd.rar",
        "7z" to "application/x-7z-compressed", "apk" to "application/vnd.android.package-archive",
    )

    enum class Kind(val key: String) {
        Image("image"),
        Video("video"),
        Audio("audio"),
        File("file"),
    }

    /**
     * Splits src into target buckets and keeps each bucket's maximum; for 100 values and 40 bars,
     * step is 2.5, so buckets are 0..2, 2..5 and so on, and the last one always runs to the end.
     * Because m starts at 0.0, negative values come out as 0.
     */
    fun downsampleWaveform(src: List<Double>, target: Int = WAVE_BARS): List<Double>? {
        if (src.isEmpty()) return null
        if (src.size <= target) return src.toList()
        val out = ArrayList<Double>(target)
        val step = src.size.toDouble() / target
        for (i in 0 until target) {
            val a = floor(i * step).toInt()
            // The coerceIn keeps each bucket at least one element wide and within the list.
            val b = if (i == target - 1) src.size else floor((i + 1) * step).toInt().coerceIn(a + 1, src.size)
            var m = 0.0
            for (j in a until b) if (src[j] > m) m = src[j]
            out.add(m)
        }
        return out
    }

    /**
     * Maps -45 dB to 0, 0 dB to 1 and -22.5 dB to 0.5; NaN becomes 0.
     */
    fun normalizeDb(db: Double): Double =
        if (db.isNaN()) 0.0 else ((db + 45.0) / 45.0).coerceIn(0.0, 1.0)

    /**
     * Treats 32,768 as full scale: 16,384 gives about -6 dB, which maps to about 0.87. min caps
     * larger inputs at 0 dB.
     */
    fun normalizeAmplitude(maxAmplitude: Int): Double {
        if (maxAmplitude <= 0) return 0.0
        val db = 20 * log10(maxAmplitude / 32_768.0)
        return normalizeDb(min(0.0, db))
    }

    /**
     * Seeding with the string's hash gives the same bars for the same seed every time; each value
     * lies in [0.15, 1.0).
     */
    fun pseudoWaveform(seed: String, n: Int = WAVE_BARS): List<Double> {
        val rng = Random(seed.hashCode())
        return List(n) { 0.15 + rng.nextDouble() * 0.85 }
    }

    fun barsFor(att: Attachment): List<Double> =
        att.waveform?.takeIf { it.isNotEmpty() } ?: pseudoWaveform(att.url)

    /**
     * 0 maps to 4 dp and 1 to 24 dp; values below -0.05 are held at 3 dp.
     */
    fun barHeightDp(v: Double): Float = (4 + v * 20).coerceIn(3.0, 24.0).toFloat()

    fun seekFraction(x: Float, width: Float): Double =
        if (width <= 0f) 0.0 else (x / width).toDouble().coerceIn(0.0, 1.0)

    fun playbackProgress(positionMs: Long, totalMs: Long): Double =
        if (totalMs > 0) (positionMs.toDouble() / totalMs).coerceIn(0.0, 1.0) else 0.0

    /**
     * Compares the first four bytes with fixed values; arrays shorter than four bytes return
     * false.
     */
    fun isGif(head: ByteArray): Boolean =
        head.size >= 4 && head[0].toInt() == 71 && head[1].toInt() == 73 &&
            head[2].toInt() == 70 && head[3].toInt() == 56

    /**
     * A 4000x1000 image gives 4.0, which is clamped to 2.5; a missing or non-positive side gives
     * null.
     */
    fun bubbleRatio(width: Int?, height: Int?): Float? {
        if (width == null || height == null || width <= 0 || height <= 0) return null
        return (width.toFloat() / height).coerceIn(MIN_BUBBLE_RATIO, MAX_BUBBLE_RATIO)
    }

    fun orientedSize(width: Int, height: Int, orientation: Int): Pair<Int, Int> =
        if (exifSwapsSides(orientation)) height to width else width to height

    /**
     * Scales the longer side down to maxSide and keeps the aspect ratio: 4000x3000 becomes
     * 1600x1200. Smaller images and non-positive sizes come back unchanged.
     */
    fun photoTargetSize(width: Int, height: Int, maxSide: Int = PHOTO_MAX_SIDE): Pair<Int, Int> {
        if (width <= 0 || height <= 0) return width to height
        val longSide = maxOf(width, height)
        if (longSide <= maxSide) return width to height
        val scale = maxSide.toDouble() / longSide
        return (width * scale).roundToInt().coerceAtLeast(1) to
            (height * scale).roundToInt().coerceAtLeast(1)
    }

    /**
     * Finds the largest power of two that keeps both decoded sides at or above the target:
     * 4000x3000 to 1600x1200 gives 2, because halving again would leave 1000 wide.
     */
    fun sampleSizeFor(width: Int, height: Int, targetW: Int, targetH: Int): Int {
        var s = 1
        if (targetW <= 0 || targetH <= 0) return s
        while ((width / (s * 2)) >= targetW && (height / (s * 2)) >= targetH) s *= 2
        return s
    }

    fun compressionPasses(hd: Boolean = VIDEO_HD_ENABLED): List<VideoQuality> =
        listOf(VideoQuality.Standard, VideoQuality.Low)

    /**
     * Allows 15% above the estimated bitrate before a file counts as too heavy.
     */
    private const val LIGHT_ENOUGH_MARGIN = 1.15

    /**
     * The checks run from cheapest to most costly, and the first one that decides returns.
     */
    fun needsCompression(
        sizeBytes: Long?,
        width: Int,
        height: Int,
        fps: Float?,
        durationMs: Long?,
        videoMime: String?,
        containerMime: String?,
        limit: Long = MAX_ATTACHMENT_BYTES,
    ): Boolean {
        // An unknown size is never sent for compression.
        if (sizeBytes == null) return false
        if (sizeBytes > limit) return true
        if (width <= 0 || height <= 0 || durationMs == null || durationMs <= 0) return true
        // Any video codec other than AVC, including null, forces a re-encode; a null container
        // does not.
        if (videoMime != "video/avc") return true
        if (containerMime != null && containerMime != VIDEO_MIME) return true
        if (minOf(width, height) > VideoQuality.Standard.shortSide) return true
        if (shouldDropFrames(fps)) return true
        val (targetW, targetH) = videoOutputSize(width, height, VideoQuality.Standard.shortSide)
        val lightEnough = videoBitrate(targetW, targetH, effectiveFps(fps)) + VIDEO_AUDIO_BITRATE
        // Example: a 1280x720 source at 30 fps allows (2,000,000 + 96,000) x 1.15 = 2,410,400 bps.
        // A 20 MiB clip of 60 s measures about 2,796,202 bps, so it is compressed.
        return totalBitrate(sizeBytes, durationMs) > lightEnough * LIGHT_ENOUGH_MARGIN
    }

    /**
     * Gives bits per second: bytes x 8 x 1000 / ms.
     */
    fun totalBitrate(sizeBytes: Long, durationMs: Long): Long =
        if (durationMs <= 0) Long.MAX_VALUE else sizeBytes * 8_000L / durationMs

    /**
     * Scales so the shorter side equals shortSide, then rounds both sides down to even numbers:
     * 1920x1080 at 720 gives 1280x720. Sources that are already small still get even sides.
     */
    fun videoOutputSize(width: Int, height: Int, shortSide: Int): Pair<Int, Int> {
        if (width <= 0 || height <= 0) return width to height
        val cur = minOf(width, height)
        if (cur <= shortSide) return even(width) to even(height)
        val scale = shortSide.toDouble() / cur
        return even((width * scale).roundToInt()) to even((height * scale).roundToInt())
    }

    fun needsDownscale(width: Int, height: Int, shortSide: Int): Boolean =
        width > 0 && height > 0 && minOf(width, height) > shortSide

    /**
     * 7 becomes 6, and 1 becomes 2, because the result is never below 2.
     */
    private fun even(v: Int): Int = maxOf(2, v - (v % 2))

    const val VIDEO_MAX_FPS = 30f

    private const val VIDEO_MIN_BITRATE = 300_000

    private const val PIXELS_720P = 1280.0 * 720.0

    fun effectiveFps(inputFps: Float?): Float =
        if (inputFps == null || inputFps.isNaN() || inputFps <= 0f) VIDEO_MAX_FPS
        else min(inputFps, VIDEO_MAX_FPS)

    /**
     * Rates up to 31 fps pass without dropping frames, although effectiveFps still caps them at
     * 30.
     */
    fun shouldDropFrames(inputFps: Float?): Boolean =
        inputFps != null && inputFps > 31f

    private const val VIDEO_MAX_BITRATE = 4_500_000

    /**
     * Scales 2 Mbps linearly by pixel count relative to 1280x720 and by fps/30, then clamps to 300
     * kbps..4.5 Mbps: 640x360 at 30 fps gives 500,000, and at 15 fps 250,000, which is raised to
     * 300,000.
     */
    fun videoBitrate(width: Int, height: Int, fps: Float): Int {
        val pixels = width.toLong().coerceAtLeast(1) * height.toLong().coerceAtLeast(1)
        val fpsFactor = (if (fps.isNaN() || fps <= 0f) VIDEO_MAX_FPS else min(fps, VIDEO_MAX_FPS)
            ) / VIDEO_MAX_FPS
        val raw = (VIDEO_BITRATE_720P.toDouble() * pixels / PIXELS_720P * fpsFactor).toLong()
        return raw.coerceIn(VIDEO_MIN_BITRATE.toLong(), VIDEO_MAX_BITRATE.toLong()).toInt()
    }

    /**
     * Null and any unknown string fall back to File.
     */
    fun kindOf(kind: String?): Kind = when (kind) {
        "image" -> Kind.Image
        "video" -> Kind.Video
        "audio" -> Kind.Audio
        else -> Kind.File
    }

    /**
     * Only the text after the last dot counts, in any case: "a.JPG" gives image/jpeg, while
     * "a.tar.gz" and names with no dot give null.
     */
    fun mimeFromName(name: String?): String? {
        if (name == null) return null
        val dot = name.substringAfterLast('.', "").lowercase()
        if (dot.isEmpty()) return null
        return KNOWN_MIME[dot]
    }

    /**
     * The explicit cases pin one extension for types that several extensions share, such as jpg
     * for image/jpeg; the rest use the first map entry, so audio/ogg gives ogg and not opus.
     */
    fun extensionForMime(mime: String?): String? {
        val m = mime?.lowercase() ?: return null
        return when (m) {
            "video/mp4" -> "mp4"
            "video/quicktime" -> "mov"
            "video/3gpp" -> "3gp"
            "video/webm" -> "webm"
            "image/jpeg" -> "jpg"
            "audio/mp4" -> "m4a"
            "application/pdf" -> "pdf"
            else -> KNOWN_MIME.entries.firstOrNull { it.value == m }?.key
        }
    }

    /**
     * "IMG_1.jpg" becomes "IMG_1.webp"; null, blank or ".jpg" give "photo_<stampMs>.webp".
     */
    fun photoName(
        original: String?,
        stampMs: Long,
        ext: String = PHOTO_EXT,
    ): String {
        val trimmed = original?.trim()
        val base = trimmed?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
        return base?.let { "$it.$ext" } ?: "photo_$stampMs.$ext"
    }

    /**
     * A compressed video always gets "video.mp4"; otherwise "clip" with video/quicktime becomes
     * "clip.mov".
     */
    fun videoName(original: String?, compressed: Boolean, mime: String?, stampMs: Long): String {
        if (compressed) return "video.mp4"
        val cleaned = original?.trim()?.takeIf { it.isNotEmpty() }
        if (cleaned != null && cleaned.contains('.')) return cleaned
        val ext = extensionForMime(mime) ?: "mp4"
        return if (cleaned != null) "$cleaned.$ext" else "video_$stampMs.$ext"
    }

    /**
     * A name that already has a dot is kept; otherwise an extension is added when the MIME type
     * yields one, and a stamped name is built when there is no name.
     */
    fun fileName(original: String?, mime: String?, stampMs: Long): String {
        val cleaned = original?.trim()?.takeIf { it.isNotEmpty() }
        if (cleaned != null && cleaned.contains('.')) return cleaned
        val ext = extensionForMime(mime)
        if (cleaned != null && ext != null) return "$cleaned.$ext"
        if (cleaned != null) return cleaned
        return if (ext != null) "file_$stampMs.$ext" else "file_$stampMs"
    }

    // Names whose UTF-8 bytes arrived as Latin-1 chars are decoded back; anything else is kept as is.
    fun displayName(raw: String?): String? {
        if (raw.isNullOrEmpty()) return raw
        // Pure ASCII reads the same in both encodings, so there is nothing to repair.
        if (raw.all { it.code < 0x80 }) return raw
        // A char above 0xFF cannot have come from a single Latin-1 byte.
        if (raw.any { it.code > 0xFF }) return raw
        // Each char becomes one byte, so "Ð¤" (0xD0 0xA4) decodes to "Ф".
        val bytes = ByteArray(raw.length) { raw[it].code.toByte() }
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        // The strict decoder throws on invalid sequences, and the name is then returned unchanged.
        return try {
            decoder.decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: CharacterCodingException) {
            raw
        }
    }

    /**
     * Audio shows a voice-note label with its duration, and files show their repaired name or a
     * generic word.
     */
    fun label(att: Attachment): String = when (kindOf(att.kind)) {
        Kind.Audio -> "Голосовое " + RuFormats.voiceDuration(att.durationMs)
        Kind.Video -> "Видео"
        Kind.Image -> "Фото"
        Kind.File -> displayName(att.name) ?: "Файл"
    }

    fun videoCaption(durationMs: Long?): String =
        if (durationMs != null && durationMs > 0) "Видео · ${RuFormats.voiceDuration(durationMs)}"
        else "Видео"

    /**
     * 7 items with 4 tiles give 3 extra; 4 or fewer give 0.
     */
    fun albumExtra(total: Int): Int = (total - ALBUM_TILES).coerceAtLeast(0)

    /**
     * A bar is filled once progress reaches its centre: with 40 bars at 0.5, bars 0..19 are
     * filled; at progress 0 none are.
     */
    fun barFilled(i: Int, n: Int, progress: Double): Boolean =
        n > 0 && progress > 0 && ((i + 0.5) / n) <= progress

    /**
     * EXIF orientations 5 to 8 include a 90-degree turn, so width and height trade places.
     */
    fun exifSwapsSides(orientation: Int): Boolean = orientation in 5..8

    /**
     * At position 0, before playback moves, the total duration is shown.
     */
    fun shownDurationMs(positionMs: Long, totalMs: Long): Long =
        if (positionMs > 0) positionMs else totalMs
}
