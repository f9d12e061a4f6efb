/*
 * Serializable singleton with no fields, so every reference to it compares equal.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object FindFamilyRoute
