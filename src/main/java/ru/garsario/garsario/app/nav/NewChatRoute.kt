/*
 * Serializable new-chat destination; by default not a group, with no user preselected.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class NewChatRoute(val isGroup: Boolean = false, val withUserId: String? = null)
