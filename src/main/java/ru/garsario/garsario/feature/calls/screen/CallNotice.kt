/*
 * Immutable notice pairing a numeric id with its display text.
 */
package ru.garsario.garsario.feature.calls.screen

data class CallNotice(
    val id: Long,
    val text: String,
)
