/*
 * Kind tag that every CallEffect132 record carries in its kind field.
 */
package ru.garsario.garsario.core.calls.effects

enum class CallEffectKind132 { Overlay, Warp, Style }
