/*
 * Serializable singleton route with no arguments, so the destination carries no data.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data object EventsSettingsRoute
