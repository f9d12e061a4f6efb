/*
 * Argument-free serializable singleton, told apart from the other singletons only by its type.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object LinkedDevicesRoute
