/*
 * Serializable route carrying an optional initial question, null unless given.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class CreatePollRoute(
    val initialQuestion: String? = null,
)
