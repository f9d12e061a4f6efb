/*
 * Pairs a bps value with a ptime value as one immutable step.
 */
package ru.garsario.garsario.core.calls.engine

data class AudioStep(val bps: Int, val ptime: Int)
