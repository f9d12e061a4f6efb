/*
 * Groups invite candidates into recent and remaining lists; isEmpty requires both empty.
 */
package ru.garsario.garsario.feature.calls.screen.invite

data class InviteSections(val recent: List<InvitePerson>, val rest: List<InvitePerson>) {
    val isEmpty: Boolean get() = recent.isEmpty() && rest.isEmpty()
}
