/*
 * Argument-free navigation destination, made serializable so the singleton object itself can be
 * the route.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object CallsSettingsRoute
