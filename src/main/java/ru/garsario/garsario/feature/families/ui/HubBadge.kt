/*
 * Immutable value pairing a badge's text with its BadgeTone; equality compares both fields.
 */
package ru.garsario.garsario.feature.families.ui

internal data class HubBadge(val text: String, val tone: BadgeTone)
