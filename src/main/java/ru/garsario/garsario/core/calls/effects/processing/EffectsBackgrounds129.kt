package ru.garsario.garsario.core.calls.effects.processing

 /**
  * Source of background pixels for a given id and frame size; closable.
  */
 internal interface EffectsBackgrounds129 : AutoCloseable {
    fun pixels(id: String, camera: IntArray, width: Int, height: Int): IntArray
    fun clear()
}
