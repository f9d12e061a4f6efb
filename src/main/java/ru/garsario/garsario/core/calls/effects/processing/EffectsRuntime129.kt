package ru.garsario.garsario.core.calls.effects.processing

import java.util.concurrent.ExecutorService

/** What the effects processor needs from the platform: worker, models, codec, backgrounds, clock and power state. */
internal interface EffectsRuntime129 {
    val worker: ExecutorService
    val models: EffectsModels129
    val codec: EffectsFrameCodec129
    val backgrounds: EffectsBackgrounds129
    fun nowNs(): Long
    /** (power-save on, thermal status). */
    fun power(): Pair<Boolean, Int>
}
