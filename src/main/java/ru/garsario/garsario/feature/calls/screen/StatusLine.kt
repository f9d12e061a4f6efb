/*
 * Pairs a status message text with a flag marking it as an error.
 */
package ru.garsario.garsario.feature.calls.screen

data class StatusLine(
    val text: String,
    val error: Boolean,
)
