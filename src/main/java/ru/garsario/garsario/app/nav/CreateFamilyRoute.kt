/*
 * Argument-free serializable route; as a data object it has exactly one instance.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object CreateFamilyRoute
