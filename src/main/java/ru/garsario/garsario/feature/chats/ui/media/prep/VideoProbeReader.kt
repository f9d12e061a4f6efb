/*
 * Builds a VideoProbe from two readers opened on the same input: MediaMetadataRetriever gives
 * size, frame rate, duration and rotation, and a MediaExtractor pass gives the first video track's
 * MIME type. An extractor failure only leaves the MIME null, while a RuntimeException from the
 * retriever yields an empty probe.
 */
package ru.garsario.garsario.feature.chats.ui.media.prep

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever

/** Reads the size, rotation, frame rate, duration and track type of [input]; unknown parts stay 0/null. */
fun probeVideo(context: Context, input: VideoInput): VideoProbe {
    val retriever = MediaMetadataRetriever()
    try {
        when (input) {
            is VideoInput.Picked -> retriever.setDataSource(context, input.uri)
            is VideoInput.Local -> retriever.setDataSource(input.file.path)
        }
        // Missing or non-numeric metadata gives null, which the fields below turn into 0.
        fun int(key: Int) = retriever.extractMetadata(key)?.toIntOrNull()
        // Wrapped in runCatching so that a file the extractor cannot open still returns the
        // retriever's metadata, with a null MIME.
        val mime = runCatching {
            val extractor = MediaExtractor()
            try {
                when (input) {
                    is VideoInput.Picked -> extractor.setDataSource(context, input.uri, null)
                    is VideoInput.Local -> extractor.setDataSource(input.file.path)
                }
                (0 until extractor.trackCount).firstNotNullOfOrNull { i ->
                    extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.takeIf { it.startsWith("video/") }
                }
            } finally {
                extractor.release()
            }
        }.getOrNull()
        return VideoProbe(
            width = int(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) ?: 0,
            height = int(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) ?: 0,
            fps = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)?.toFloatOrNull(),
            durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull(),
            rotation = int(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) ?: 0,
            videoMime = mime,
        )
    } catch (e: RuntimeException) {
        // Reached when setDataSource or a read throws; the finally below still releases the
        // retriever.
        return VideoProbe(0, 0, null, null)
    } finally {
        retriever.release()
    }
}
