/*
 * Status published by CallEffects129, reset to Off whenever its selection changes.
 */
package ru.garsario.garsario.core.calls.effects

enum class CallEffectStatus129 { Off, Preparing, Active, Unavailable }
