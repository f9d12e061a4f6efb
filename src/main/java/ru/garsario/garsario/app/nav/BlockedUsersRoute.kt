/*
 * Serializable data object naming the blocked users destination, with no arguments.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data object BlockedUsersRoute
