package ru.garsario.garsario.core.calls.engine

/** Гашение экрана датчиком приближения на время разговора у уха. */
interface ProximityControl {
    fun set(on: Boolean)
}
