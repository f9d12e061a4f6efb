/*
 * One pending binding of a push token to its owner; toString redacts it.
 */
package ru.garsario.garsario.core.push

data class PushBindingAttempt128(
    val owner: PushBindingOwner128,
    val generation: String,
    val fcmHash: String,
    val fcmToken: String
) {
    override fun toString(): String = "PushBindingAttempt128(redacted)"
}
