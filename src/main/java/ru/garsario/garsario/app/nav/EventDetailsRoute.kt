/*
 * Serializable route that needs an event id to be built.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class EventDetailsRoute(
    val eventId: String,
)
