/*
 * Serializable route with one flag, popOnDone, which defaults to false when omitted.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class ContactsMatchRoute(val popOnDone: Boolean = false)
