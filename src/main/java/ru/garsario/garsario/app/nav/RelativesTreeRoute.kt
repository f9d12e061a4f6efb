/*
 * Serializable destination whose focusId and path both default to null when omitted.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class RelativesTreeRoute(
    val focusId: String? = null,
    val path: List<String>? = null,
)
