/*
 * Serializable value wrapping one roomId string; two instances are equal when their roomIds match.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class InviteRoute(
    val roomId: String,
)
