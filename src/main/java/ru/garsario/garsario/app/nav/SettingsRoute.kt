/*
 * Singleton serializable route with no fields, so its encoded form carries no arguments at all.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object SettingsRoute
