/*
 * Serializable value holding a familyId and familyName, both plain strings, compared by both.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class FamilySettingsRoute(
    val familyId: String,
    val familyName: String,
)
