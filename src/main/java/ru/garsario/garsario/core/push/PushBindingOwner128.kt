/*
 * Holds the user, session id and token epoch that a push binding belongs to; toString hides all
 * three.
 */
package ru.garsario.garsario.core.push

data class PushBindingOwner128(val user: String, val sid: String, val epoch: Long) {
  override fun toString(): String = "PushBindingOwner128(redacted)"
}
