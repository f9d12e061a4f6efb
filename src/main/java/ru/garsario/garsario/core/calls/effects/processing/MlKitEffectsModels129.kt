/*
 * Runs ML Kit selfie segmentation, face detection or both on one bitmap and reports the combined
 * result through a single callback. Both clients are created on first use and cached in fields
 * until reset or close drops them. analyze counts the requested models in pending. Each completion
 * listener runs on executor, stores its result or error, and calls done. The callback fires when
 * the count reaches zero, even if some models failed. At least one model must be requested.
 */
package ru.garsario.garsario.core.calls.effects.processing

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.Segmenter
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteOrder
import java.util.concurrent.Executor

class MlKitEffectsModels129(
    private val executor: Executor
) : EffectsModels129 {
    private var segmenter: Segmenter? = null
    private var detector: FaceDetector? = null

    override fun analyze(
        bitmap: Bitmap,
        segment: Boolean,
        face: Boolean,
        complete: (EffectsAnalysis129) -> Unit
    ) {
        val input = InputImage.fromBitmap(bitmap, 0)
        // pending is 2 when both models are requested and 1 when only one is. If neither is
        // requested, check throws IllegalStateException before any work starts.
        var pending = (if (segment) 1 else 0) + (if (face) 1 else 0)
        check(pending > 0)
        var person: PersonAlpha129? = null
        var faces: List<FacePose129> = emptyList()
        // Only one error is kept. If both models fail, the error from the one that finishes later
        // is reported.
        var failure: Throwable? = null
        // Reports the combined result once every requested model has finished.
        fun done(error: Throwable? = null) {
            if (error != null) failure = error
            // Partial results are still delivered. For example, if segmentation fails but face
            // detection succeeds, the analysis carries the faces, a null person and the
            // segmentation error.
            if (--pending == 0) complete(EffectsAnalysis129(person, faces, failure))
        }

        if (segment) {
            try {
                // The raw-size mask keeps the segmenter's own mask resolution, which the checks
                // below bound to 640 pixels per side.
                val model = segmenter ?: Segmentation.getClient(
                    SelfieSegmenterOptions.Builder()
                        .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
                        .enableRawSizeMask()
                        .build()
                ).also { segmenter = it }
                model.process(input).addOnCompleteListener(executor) { task ->
                    val error = try {
                        if (!task.isSuccessful) {
                            throw task.exception ?: IllegalStateException("Selfie segmentation failed")
                        }
                        val mask = task.result
                        // A mask of zero size or larger than 640 on either side throws
                        // IllegalArgumentException. The catch below turns that into the reported
                        // error.
                        require(
                            mask.width > 0 &&
                                mask.height > 0 &&
                                mask.width <= 640 &&
                                mask.height <= 640
                        )
                        // duplicate leaves the mask's own buffer position untouched. Rewinding
                        // makes sure the float view starts at the first value.
                        val buffer = mask.buffer.duplicate().order(ByteOrder.nativeOrder())
                        buffer.rewind()
                        val floats = buffer.asFloatBuffer()
                        val values = FloatArray(mask.width * mask.height)
                        // The buffer must hold width times height floats; for example, a 256x256
                        // mask needs 65536.
                        require(floats.remaining() >= values.size)
                        floats.get(values)
                        values.forEach {
                            // One NaN, infinite or out-of-range value rejects the whole mask, and
                            // person stays null.
                            require(it.isFinite() && it in 0f..1f)
                        }
                        person = PersonAlpha129(values, mask.width, mask.height)
                        null
                    } catch (error: Exception) {
                        error
                    }
                    done(error)
                }
            } catch (error: Exception) {
                // A synchronous failure here, such as from client creation or process, still
                // decrements pending, so complete is still called.
                done(error)
            }
        }
        if (face) {
            try {
                val model = detector ?: FaceDetection.getClient(
                    FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                        .setMinFaceSize(0.15f)
                        .enableTracking()
                        .build()
                ).also { detector = it }
                model.process(input).addOnCompleteListener(executor) { task ->
                    val error = try {
                        if (!task.isSuccessful) {
                            throw task.exception ?: IllegalStateException("Face detection failed")
                        }
                        // Keeps the three widest faces, then drops any face missing either eye
                        // landmark. The list can therefore end up with fewer than three entries,
                        // or be empty.
                        faces = task.result
                            .sortedByDescending { it.boundingBox.width() }
                            .take(3)
                            .mapNotNull { item ->
                                val left =
                                    item.getLandmark(FaceLandmark.LEFT_EYE)?.position
                                        ?: return@mapNotNull null
                                val right =
                                    item.getLandmark(FaceLandmark.RIGHT_EYE)?.position
                                        ?: return@mapNotNull null
                                // The bitmap width is passed along with the eye positions.
                                // trackingId can be null even though tracking is enabled.
                                FacePose129.fromEyes(
                                    left.x,
                                    left.y,
                                    right.x,
                                    right.y,
                                    item.trackingId,
                                    bitmap.width
                                )
                            }
                        null
                    } catch (error: Exception) {
                        error
                    }
                    done(error)
                }
            } catch (error: Exception) {
                done(error)
            }
        }
    }

    override fun reset() {
        // Both clients are closed even if the first close throws. When both throw, the detector's
        // exception is the one rethrown.
        val error = listOf(
            runCatching { segmenter?.close() }.exceptionOrNull(),
            runCatching { detector?.close() }.exceptionOrNull()
        ).lastOrNull { it != null }
        // The fields are cleared before any rethrow, so the next analyze creates fresh clients
        // whether or not closing failed.
        segmenter = null
        detector = null
        error?.let { throw it }
    }

    override fun close() = reset()
}
