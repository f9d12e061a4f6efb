/*
 * Serializable request body carrying the FCM token; toString keeps the token out of logs.
 */
package ru.garsario.garsario.core.push

import kotlinx.serialization.Serializable

@Serializable
data class PushBindingRequest128(val fcmToken: String) {
  override fun toString(): String = "PushBindingRequest128(redacted)"
}
