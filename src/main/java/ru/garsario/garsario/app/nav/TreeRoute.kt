/*
 * Serializable route with the same two required string fields as SubgroupsRoute, yet a distinct
 * type, so the two never compare equal.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class TreeRoute(
    val familyId: String,
    val familyName: String,
)
