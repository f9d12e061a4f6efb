/*
 * Groups the owner, the viewed owner with its seen ids, the hidden ids and the story lifetime.
 */
package ru.garsario.garsario.ui.avatar

internal data class BadgeInputs(val owner: String?, val viewed: Pair<String?, Set<String>>, val hidden: Set<String>, val ttlSeconds: Long)
