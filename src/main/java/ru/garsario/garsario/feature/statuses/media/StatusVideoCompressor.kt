/*
 * Compresses a status video into an H.264/AAC MP4 through media3 Transformer, scaled to a size
 * derived from the level's short side. compress checks the input's byte size and duration, then
 * runs the export on the main thread under a 120-second timeout while a sibling coroutine polls
 * the output file's size every 250 ms. Any failure, timeout or cancellation deletes the partial
 * output through StatusMedia and rethrows. export turns the Transformer listener callbacks into a
 * cancellable suspension, and cancelling it cancels the Transformer on the main looper.
 */
package ru.garsario.garsario.feature.statuses.media

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** Compresses status videos through androidx.media3 Transformer. */
@Singleton
class StatusVideoCompressor @Inject constructor(
    @ApplicationContext private val context: Context,
    private val media: StatusMedia
) {
    /**
     * Used to move transformer.cancel() onto the main looper, the thread the Transformer is built
     * and started on.
     */
    private val main = Handler(Looper.getMainLooper())

    suspend fun compress(src: File, level: CompressLevel): File {
        val sourceSize = src.length()
        // A zero-length file, which is also what File.length() reports for a missing file, fails
        // this check the same way an oversized one does.
        if (sourceSize !in 1L..134_217_728L) {
            throw IOException("status_video_input_limit")
        }
        val info = media.videoInfo(src) ?: throw IOException("status_video_unreadable")
        val duration = info.durationMs
        // A missing duration is rejected together with zero and out-of-range values.
        if (duration == null || duration !in 1L..31_000L) {
            throw IOException("status_video_duration_limit")
        }
        val dimensions = StatusMediaBounds114.videoSize(info.displayWidth, info.displayHeight, level.shortSide)
        val out = media.newFile("cmp_${level.name.lowercase()}", "mp4")
        return try {
            withTimeout(120_000) {
                // Transformer is built and started here, so its listener callbacks arrive on the
                // main looper.
                withContext(Dispatchers.Main) {
                    // If the guard throws, this scope fails and cancels the suspended export,
                    // which in turn cancels the Transformer.
                    coroutineScope {
                        // Aborts the export as soon as the output grows past the size limit.
                        val guard = launch {
                            while (isActive) {
                                delay(250)
                                if (out.length() > 29_360_128L) throw IOException("status_video_output_limit")
                            }
                        }
                        try {
                            export(src, out, info, level)
                        } finally {
                            // Without this cancel the guard's loop would keep the scope from
                            // returning after a successful export.
                            guard.cancel()
                        }
                    }
                }
            }
            val outSize = out.length()
            // The last poll may be up to 250 ms old, so the finished file is checked again; an
            // empty output is also rejected here.
            if (outSize !in 1L..29_360_128L) throw IOException("status_video_output_limit")
            out
        } catch (t: Throwable) {
            // Runs under NonCancellable so the partial output is dropped even after cancellation.
            withContext(NonCancellable + Dispatchers.Main) { media.drop(out) }
            // The original exception, including a timeout, reaches the caller after cleanup.
            throw t
        }
    }

    private suspend fun export(src: File, out: File, info: VideoInfo?, level: CompressLevel) = suspendCancellableCoroutine<Unit> { cont ->
        // Scale only through Presentation, and only when the target size differs
        // from the source size.
        val srcW = info?.displayWidth ?: 0
        // Without info the source counts as 0x0, so the comparison below depends on what videoSize
        // returns for zero input.
        val srcH = info?.displayHeight ?: 0
        val (outW, outH) = StatusMediaBounds114.videoSize(srcW, srcH, level.shortSide)
        // For example, when videoSize returns the source width and height unchanged, no
        // Presentation effect is added.
        val effects = if (outW == srcW && outH == srcH) {
            emptyList()
        } else {
            listOf(Presentation.createForWidthAndHeight(outW, outH, Presentation.LAYOUT_SCALE_TO_FIT))
        }
        val item = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(src)))
            .setEffects(Effects(emptyList(), effects))
            .build()
        // HDR is tone-mapped to SDR through OpenGL.
        val composition = Composition.Builder(EditedMediaItemSequence.Builder(item).build())
            .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
            .build()
        val encoderFactory = DefaultEncoderFactory.Builder(context).apply {
            val bitrate = VideoMath.bitrate(outW, outH)
            // A non-positive bitrate leaves the encoder's default settings in place.
            if (bitrate > 0) setRequestedVideoEncoderSettings(VideoEncoderSettings.Builder().setBitrate(bitrate).build())
        }.build()
        val listener = object : Transformer.Listener {
            override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                // The isActive check keeps a late callback from resuming a continuation that
                // cancellation has already completed.
                if (cont.isActive) cont.resume(Unit)
            }

            override fun onError(
                composition: Composition,
                exportResult: ExportResult,
                exportException: ExportException,
            ) {
                if (cont.isActive) cont.resumeWithException(exportException)
            }
        }
        val transformer = Transformer.Builder(context)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .setEncoderFactory(encoderFactory)
            .addListener(listener)
            .build()
        cont.invokeOnCancellation {
            // The cancellation handler may run on any thread, so the cancel is posted to the main
            // looper unless it is already running there.
            if (Looper.myLooper() == main.looper) transformer.cancel() else main.post { transformer.cancel() }
        }
        // Skips starting the export if the coroutine was cancelled before this point.
        if (cont.isActive) {
            try {
                transformer.start(composition, out.path)
            } catch (t: Exception) {
                // The Transformer is cancelled before the exception propagates, and the exception
                // then fails the suspended call.
                transformer.cancel()
                throw t
            }
        }
    }
}
