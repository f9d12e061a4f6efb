/*
 * Wraps a WebRTC capturer observer so that captured frames can be run through the selected
 * background and mask effects before they reach the downstream observer. A frame enters
 * onFrameCaptured, which asks the gate for a ticket, retains the frame and queues begin on the
 * runtime worker. begin decodes the frame to a bitmap and optionally runs segmentation and face
 * analysis, then completed renders, encodes and delivers the result through the gate. The gate
 * also tracks the effect selection, the enabled state, start and stop, and close. Every ticket
 * path ends in finished, which reports timing to the cadence and may trigger a one-time disposal.
 */
package ru.garsario.garsario.core.calls.effects.processing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.webrtc.CapturerObserver
import org.webrtc.VideoFrame
import ru.garsario.garsario.core.calls.effects.CallEffectSelection129
import ru.garsario.garsario.core.calls.effects.CallEffectStatus129
import ru.garsario.garsario.core.calls.effects.CallEffects129
import ru.garsario.garsario.core.calls.effects.CallEffectsCatalog129

/**
 * Implements both CapturerObserver and AutoCloseable: capturer callbacks go through the gate to
 * the downstream observer, and close tears down the worker-side resources.
 */
class CallVideoEffectsProcessor129 internal constructor(
    private val effects: CallEffects129,
    private val downstream: CapturerObserver,
    private val runtime: EffectsRuntime129,
) : CapturerObserver, AutoCloseable {
    constructor(context: Context, effects: CallEffects129, downstream: CapturerObserver) : this(
        effects = effects,
        downstream = downstream,
        runtime = AndroidEffectsRuntime129(context.applicationContext),
    )

    /**
     * The gate is seeded with the selection current at construction, and is kept up to date by the
     * collector in init and on every frame.
     */
    private val gate = EffectsFrameGate129(effects.selection.value.toChoice())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val cadence = EffectsCadence129()
    private val disposed = AtomicBoolean(false)
    private val stabilizer = FaceStabilizer129()
    private val masks = EffectsMasks129()
    private val pixels132 = EffectsPixels132()
    /**
     * Starts at Long.MIN_VALUE, so the first ticket with any other generation triggers the model
     * reset in begin.
     */
    private var modelGeneration = Long.MIN_VALUE
    /**
     * Holds the generation whose processing threw; begin skips decoding for later tickets of that
     * generation until a new generation resets this to null.
     */
    private var failedGeneration: Long? = null

    init {
        effects.setProcessingStatus(
            if (effects.selection.value.toChoice().off) CallEffectStatus129.Off else CallEffectStatus129.Preparing,
        )
        // Keeps the frame gate in step with the user's effect selection.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Launched UNDISPATCHED, so collection starts on the constructing thread before init
            // returns.
            effects.selection.collect { selection ->
                val choice = selection.toChoice()
                gate.select(choice) {
                    effects.setProcessingStatus(
                        if (choice.off) CallEffectStatus129.Off else CallEffectStatus129.Preparing,
                    )
                }
            }
        }
    }

    fun invalidate() {
        gate.invalidate()
    }

    fun setCaptureEnabled(enabled: Boolean) {
        gate.setEnabled(enabled)
    }

    /**
     * Start and stop notifications are handed to the gate, which is given the downstream call as a
     * callback.
     */
    override fun onCapturerStarted(success: Boolean) {
        gate.started(success) { downstream.onCapturerStarted(success) }
    }

    override fun onCapturerStopped() {
        gate.stopped { downstream.onCapturerStopped() }
    }

    override fun onFrameCaptured(frame: VideoFrame) {
        // The selection is re-read on each frame, so the gate sees a change even before the
        // collector in init has handled it.
        val choice = effects.selection.value.toChoice()
        gate.select(choice) {
            effects.setProcessingStatus(
                if (choice.off) CallEffectStatus129.Off else CallEffectStatus129.Preparing,
            )
        }
        // A null ticket means this frame is not processed here and the method returns at once; the
        // passthrough lambda forwards the raw frame only while the default empty selection is
        // active.
        val ticket = gate.capture(
            timestampNs = frame.timestampNs,
            nowNs = runtime.nowNs(),
            intervalNs = cadence.intervalNs,
            geometry = EffectGeometry129(frame.buffer.width, frame.buffer.height, frame.rotation),
        ) {
            // Unprocessed frames pass through only while no effect is selected.
            effects.ifSelected(CallEffectSelection129()) { downstream.onFrameCaptured(frame) }
        } ?: return
        // The frame is used after this callback returns, so it is retained here; each successful
        // retain is matched by exactly one release, either in begin or below.
        val retained = try {
            frame.retain()
            true
        } catch (error: Exception) {
            false
        }
        // Accepted only if the retain worked and the worker took the task; a rejected execute, for
        // example after shutdown, leaves it false.
        val accepted = retained && try {
            runtime.worker.execute { begin(ticket, frame) }
            true
        } catch (error: Exception) {
            false
        }
        // On rejection the retain is undone, the status becomes Unavailable if the ticket is still
        // current, and the ticket is ended.
        if (!accepted) {
            if (retained) {
                frame.release()
            }
            gate.ifCurrent(ticket) {
                effects.setProcessingStatus(CallEffectStatus129.Unavailable)
            }
            if (gate.finish(ticket)) disposeOnWorker()
        }
    }

    private fun begin(ticket: EffectTicket129, frame: VideoFrame) {
        var width = 0
        var height = 0
        // The frame is released once decoded; paths that yield no bitmap end the ticket here.
        val source = try {
            try {
                // Stale tickets and tickets from an already failed generation yield null without
                // decoding.
                if (!gate.current(ticket) || failedGeneration == ticket.generation) {
                    null
                } else {
                    // On a new generation the models and the stabilizer are reset, and cached
                    // backgrounds are dropped unless segmentation is selected.
                    if (modelGeneration != ticket.generation) {
                        runtime.models.reset()
                        stabilizer.clear()
                        if (!ticket.choice.segment) runtime.backgrounds.clear()
                        modelGeneration = ticket.generation
                        failedGeneration = null
                        gate.ifCurrent(ticket) {
                            effects.setProcessingStatus(CallEffectStatus129.Preparing)
                        }
                    }
                    // An unknown mask id throws IllegalArgumentException, which the catch below
                    // records as a failed generation, so every later ticket of that generation is
                    // skipped.
                    require(
                        ticket.choice.maskId == "none" ||
                            CallEffectsCatalog129.masks.any { it.id == ticket.choice.maskId },
                    )

                    // The rotated dimensions are kept as the output size that completed passes to
                    // encode.
                    width = frame.rotatedWidth
                    height = frame.rotatedHeight
                    runtime.codec.decode(frame)
                }
            } catch (error: Exception) {
                failedGeneration = ticket.generation
                gate.ifCurrent(ticket) {
                    effects.setProcessingStatus(CallEffectStatus129.Unavailable)
                }
                null
            }
        } catch (error: Throwable) {
            frame.release()
            finished(ticket)
            throw error
        }
        frame.release()
        if (source == null) {
            finished(ticket)
            return
        }
        // Decoding takes time, so currency is checked again and a stale bitmap is recycled.
        if (!gate.current(ticket)) {
            source.recycle()
            finished(ticket)
            return
        }
        // With neither segmentation nor face tracking selected, analysis is skipped and an empty
        // result is used.
        if (!ticket.choice.segment && !ticket.choice.face) {
            completed(ticket, source, width, height, EffectsAnalysis129(alpha = null, faces = emptyList()))
            return
        }
        // If analyze throws synchronously, the error is passed to completed as a failure, so
        // cleanup and the status update still happen in a single place.
        try {
            runtime.models.analyze(
                source = source,
                segment = ticket.choice.segment,
                face = ticket.choice.face,
            ) { analysis -> completed(ticket, source, width, height, analysis) }
        } catch (error: Exception) {
            completed(
                ticket,
                source,
                width,
                height,
                EffectsAnalysis129(
                    alpha = null,
                    faces = emptyList(),
                    failure = error,
                ),
            )
        }
    }

    /**
     * Takes ownership of source: the finally block recycles it and ends the ticket once per call,
     * whether this call delivers, exits early or fails.
     */
    private fun completed(
        ticket: EffectTicket129,
        source: android.graphics.Bitmap,
        outputWidth: Int,
        outputHeight: Int,
        analysis: EffectsAnalysis129,
    ) {
        var output: VideoFrame? = null
        var rendered: android.graphics.Bitmap? = null
        try {
            if (!gate.current(ticket)) return
            // Rethrowing the analysis failure sends it to the catch, which marks the generation
            // failed and the status Unavailable.
            analysis.failure?.let { throw it }
            val width = source.width
            val height = source.height
            // One ARGB int per pixel; for example, a 640x480 bitmap needs 307200 entries.
            val sourcePixels = IntArray(width * height)
            source.getPixels(sourcePixels, 0, width, 0, 0, width, height)
            val poses = if (ticket.choice.face) stabilizer.update(analysis.faces, ticket.timestampNs) else emptyList()
            // Mask ids in warpIds get a foreground-only warp while segmenting, which needs the
            // segmentation alpha.
            val pixels = if (ticket.choice.segment && ticket.choice.maskId in EffectsPixels132.warpIds) {
                pixels132.warpForeground(
                    source = sourcePixels,
                    width = width,
                    height = height,
                    id = ticket.choice.maskId,
                    faces = poses,
                    timestampNs = ticket.timestampNs,
                    alpha = requireNotNull(analysis.alpha),
                )
            } else {
                pixels132.warp(sourcePixels, width, height, ticket.choice.maskId, poses, ticket.timestampNs)
            }
            val replaced = if (ticket.choice.segment) {
                // A foreground alpha from pixels132 is preferred over the model's; if both are
                // null, requireNotNull throws and the failure path runs.
                val alpha = requireNotNull(pixels132.foregroundAlpha ?: analysis.alpha)
                val background = runtime.backgrounds.pixels(ticket.choice.backgroundId, pixels, width, height)
                EffectsPixels129.blend(
                    foreground = pixels,
                    background = background,
                    width = width,
                    height = height,
                    alpha = alpha.values,
                    alphaWidth = alpha.width,
                    alphaHeight = alpha.height,
                )
            } else {
                pixels
            }
            val styled = pixels132.style(replaced, width, height, ticket.choice.maskId, ticket.timestampNs)
            rendered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                setPixels(styled, 0, width, 0, 0, width, height)
            }
            // Masks in EffectsMasks129.ids are drawn onto the rendered bitmap once per stabilized
            // face pose.
            if (ticket.choice.maskId in EffectsMasks129.ids) {
                val canvas = Canvas(rendered)
                poses.forEach { pose -> masks.draw(canvas, ticket.choice.maskId, pose, ticket.timestampNs) }
            }
            // Encoding is skipped if the ticket went stale during rendering.
            if (!gate.current(ticket)) return
            val encoded = runtime.codec.encode(rendered, ticket.timestampNs, outputWidth, outputHeight)
            output = encoded
            // The latest selection is pushed into the gate before deliver, so a change made during
            // rendering is seen before the frame is delivered.
            val currentChoice = effects.selection.value.toChoice()
            gate.select(currentChoice) {
                effects.setProcessingStatus(
                    if (currentChoice.off) CallEffectStatus129.Off else CallEffectStatus129.Preparing,
                )
            }
            // Delivery and the Active status happen only while the user's selection still equals
            // the background and mask this ticket was rendered with.
            val expectedSelection = CallEffectSelection129(
                backgroundId = ticket.choice.backgroundId,
                maskId = ticket.choice.maskId,
            )
            gate.deliver(ticket) {
                effects.ifSelected(expectedSelection) {
                    effects.setProcessingStatus(CallEffectStatus129.Active)
                    downstream.onFrameCaptured(encoded)
                }
            }
        } catch (error: Exception) {
            failedGeneration = ticket.generation
            gate.ifCurrent(ticket) {
                effects.setProcessingStatus(CallEffectStatus129.Unavailable)
            }
        } finally {
            output?.release()
            rendered?.recycle()
            source.recycle()
            finished(ticket)
        }
    }

    // Reports the processing time and power state to the cadence, then ends the ticket.
    private fun finished(ticket: EffectTicket129) {
        // If reading the power state fails, it falls back to false and 0; the elapsed time is
        // measured from the ticket's start.
        val power = runCatching { runtime.power() }.getOrDefault(false to 0)
        cadence.completed(runtime.nowNs() - ticket.startedNs, power.first, power.second)
        if (gate.finish(ticket)) disposeOnWorker()
    }

    override fun close() {
        // When the gate reports pending work, disposal is queued on the worker; otherwise it
        // happens only when finished or the rejection path sees gate.finish return true.
        val hasWork = gate.close {
            effects.setProcessingStatus(CallEffectStatus129.Off)
        }
        scope.cancel()
        if (hasWork) runtime.worker.execute { disposeOnWorker() }
    }

    private fun disposeOnWorker() {
        // compareAndSet ensures that disposal runs only once, even if both close and a finishing
        // ticket request it.
        if (!disposed.compareAndSet(false, true)) return
        // The nested finally blocks ensure that the worker is shut down even if closing the models
        // or the backgrounds throws.
        try {
            runtime.models.close()
        } finally {
            try {
                runtime.backgrounds.close()
                stabilizer.clear()
                pixels132.clear()
            } finally {
                runtime.worker.shutdown()
            }
        }
    }

    private fun CallEffectSelection129.toChoice(): EffectChoice129 = EffectChoice129(backgroundId, maskId)
}
