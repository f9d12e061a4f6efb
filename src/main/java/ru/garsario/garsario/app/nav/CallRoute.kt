/*
 * Serializable call destination arguments; direct and attachOnly default to false when omitted.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data class CallRoute(val roomId: String, val title: String, val video: Boolean, val incoming: Boolean, val direct: Boolean = false, val attachOnly: Boolean = false)
