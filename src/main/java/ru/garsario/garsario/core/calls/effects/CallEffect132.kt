/*
 * Immutable record describing one call effect, tagged with a CallEffectKind132.
 */
package ru.garsario.garsario.core.calls.effects

data class CallEffect132(
    val id: String,
    val title: String,
    val category: String,
    val kind: CallEffectKind132,
)
