/*
 * Serializable route carrying an optional family id, null unless given.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class CreatePostRoute(
    val familyId: String? = null,
)
