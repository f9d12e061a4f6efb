/*
 * Re-encodes a picked or local video into an H.264/AAC file using Media3 Transformer. It probes
 * the source on the IO dispatcher, then chooses downscale and frame-drop effects and a video
 * bitrate from MediaRules. The Transformer is built, started, polled and cancelled on the Main
 * dispatcher. Listener callbacks settle a CompletableDeferred that the coroutine awaits, while a
 * child coroutine polls progress until the export ends or the caller cancels.
 */
package ru.garsario.garsario.feature.chats.ui.media.prep

import android.content.Context
import android.net.Uri
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.effect.FrameDropEffect
import androidx.media3.effect.Presentation
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import java.io.File

class Media3VideoCompressor(private val context: Context) : VideoCompressorEngine {

    override suspend fun compress(
        input: VideoInput,
        output: File,
        quality: MediaRules.VideoQuality,
        onProgress: (Int) -> Unit,
    ) {
        // Probing reads the media, so it runs off the main thread; its width, height and fps drive
        // every later choice.
        val probe = withContext(Dispatchers.IO) { probeVideo(context, input) }
        val uri: Uri = when (input) {
            is VideoInput.Picked -> input.uri
            is VideoInput.Local -> Uri.fromFile(input.file)
        }
        // Clears any stale file at the output path so the export starts from an empty target.
        output.parentFile?.mkdirs()
        output.delete()

        val effectsList = mutableListOf<Effect>()
        // If the probe reports no usable size, a 16:9 landscape size is assumed only for the
        // bitrate: a shortSide of 720 gives 1280x720, and no Presentation effect is added.
        val (outW, outH) = if (probe.width > 0 && probe.height > 0) {
            if (MediaRules.needsDownscale(probe.width, probe.height, quality.shortSide)) {
                // Rounding the computed long side to a multiple of 2 keeps both output dimensions
                // even.
                effectsList += Presentation.createForShortSide(quality.shortSide).copyWithUnsetSideRoundedTo(2)
            }
            MediaRules.videoOutputSize(probe.width, probe.height, quality.shortSide)
        } else {
            quality.shortSide * 16 / 9 to quality.shortSide
        }
        if (MediaRules.shouldDropFrames(probe.fps)) {
            effectsList += FrameDropEffect.createDefaultFrameDropEffect(30f)
        }
        // Bitrate uses the output size, not the source size, so downscaled videos get a lower
        // rate.
        val targetBitrate = MediaRules.videoBitrate(outW, outH, MediaRules.effectiveFps(probe.fps))

        // Transformer must be used from a single looper thread, so all of it runs on Main and the
        // listener callbacks arrive there too.
        withContext(Dispatchers.Main) {
            val mediaItem = EditedMediaItem.Builder(MediaItem.fromUri(uri))
                .setEffects(Effects(emptyList(), effectsList))
                .build()
            val composition = Composition.Builder(EditedMediaItemSequence.Builder(listOf(mediaItem)).build())
                .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                .build()

            // With fallback enabled, the factory may change the requested settings when the device
            // encoder cannot honor them.
            val encoderFactory = DefaultEncoderFactory.Builder(context)
                .setRequestedVideoEncoderSettings(
                    VideoEncoderSettings.Builder().setBitrate(targetBitrate).build(),
                )
                .setRequestedAudioEncoderSettings(
                    AudioEncoderSettings.Builder().setBitrate(96000).build(),
                )
                .setEnableFallback(true)
                .build()

            // Bridges the listener callbacks to the suspending await below.
            val done = CompletableDeferred<Unit>()
            val transformer = Transformer.Builder(context)
                .setVideoMimeType("video/avc")
                .setAudioMimeType("audio/mp4a-latm")
                .setEncoderFactory(encoderFactory)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) { done.complete(Unit) }
                    override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) { done.completeExceptionally(exportException) }
                })
                .build()
            transformer.start(composition, output.path)

            // A child of the withContext scope, so it must be cancelled or withContext never
            // returns.
            val progressJob = launch {
                val holder = ProgressHolder()
                while (isActive) {
                    delay(PROGRESS_POLL_MS)
                    if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                        onProgress(holder.progress.coerceIn(0, 100))
                    }
                }
            }
            try {
                done.await()
                // Polling may end before it observes 100, so completion is reported explicitly.
                onProgress(100)
            } finally {
                progressJob.cancel()
                // done is still incomplete only when the await was cancelled; then the running
                // export is stopped. After an error, done is already completed.
                if (!done.isCompleted) transformer.cancel()
            }
        }
    }

    private companion object {
        const val PROGRESS_POLL_MS = 250L
    }
}
