/*
 * Plain value record that pairs an owner id with a login epoch.
 */
package ru.garsario.garsario.feature.auth.data

data class CapturedAccountDeletion084(
    val ownerId: String,
    val loginEpoch: Long,
)
