/*
 * Serializable singleton route without parameters; any two references to it are equal and encode
 * identically.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object ThemesRoute
