/*
 * Serializable route whose only argument is the familyId string; data class equality compares that
 * id.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data class FamilyDetailRoute(val familyId: String)
