/*
 * Unserialized holder of a nullable account id and a Long epoch; toString prints neither.
 */
package ru.garsario.garsario.feature.auth.data

data class RecoveryOwner127(
    val accountId: String?,
    val epoch: Long,
) {
    override fun toString(): String = "RecoveryOwner127(redacted)"
}
