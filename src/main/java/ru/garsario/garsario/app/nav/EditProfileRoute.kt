/*
 * Serializable route with no arguments, held as a single object.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object EditProfileRoute
