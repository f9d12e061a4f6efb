/*
 * Serializable data object naming the admin reports destination; it has no parameters.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data object AdminReportsRoute
