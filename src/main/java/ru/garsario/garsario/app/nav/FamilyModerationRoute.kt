/*
 * Serializable route with two string arguments; as a data class, two instances are equal only when
 * both fields match.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data class FamilyModerationRoute(val familyId: String, val familyName: String)
