/*
 * Holds one network reading whose nullable fields stay null until set.
 */
package ru.garsario.garsario.core.net

data class NetworkSnapshot111(
    val pathId: String? = null,
    val present: Boolean? = null,
    val validated: Boolean? = null,
    val captivePortal: Boolean = false)
