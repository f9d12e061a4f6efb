/*
 * Immutable record describing one call background; its assetPath may be null.
 */
package ru.garsario.garsario.core.calls.effects

data class CallBackground129(
    val id: String,
    val title: String,
    val category: String,
    val assetPath: String?,
)
