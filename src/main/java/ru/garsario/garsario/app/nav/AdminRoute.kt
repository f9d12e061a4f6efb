/*
 * Serializable singleton key for the admin root destination, with no navigation arguments.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data object AdminRoute
