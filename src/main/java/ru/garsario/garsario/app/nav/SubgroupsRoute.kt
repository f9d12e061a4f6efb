/*
 * Serializable route holding a family id and name; both strings are required and non-null, and
 * generated equality compares the two fields.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class SubgroupsRoute(
    val familyId: String,
    val familyName: String,
)
