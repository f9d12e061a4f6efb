/*
 * Background and mask ids; the default instance, both "none", is what CallEffects129 treats as no
 * effects.
 */
package ru.garsario.garsario.core.calls.effects

data class CallEffectSelection129(
    val backgroundId: String = "none",
    val maskId: String = "none",
)
