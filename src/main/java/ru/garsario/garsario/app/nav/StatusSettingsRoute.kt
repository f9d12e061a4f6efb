/*
 * Argument-free serializable route; equality holds for every reference because only one instance
 * of the data object exists.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object StatusSettingsRoute
