package ru.garsario.garsario.core.calls.effects.processing

import android.graphics.Bitmap

/** Person segmentation and face tracking; [complete] is called once per [analyze]. */
interface EffectsModels129 : AutoCloseable {
    fun analyze(source: Bitmap, segment: Boolean, face: Boolean, complete: (EffectsAnalysis129) -> Unit)
    fun reset()
    override fun close()
}
