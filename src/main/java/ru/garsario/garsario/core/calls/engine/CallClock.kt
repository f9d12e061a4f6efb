package ru.garsario.garsario.core.calls.engine

/** Часы движка звонков, мс. */
fun interface CallClock {
    fun now(): Long
}
