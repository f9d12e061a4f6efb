/*
 * Serializable route with no arguments; as a data object it has one instance, and its toString is
 * its own name.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object SecurityRoute
