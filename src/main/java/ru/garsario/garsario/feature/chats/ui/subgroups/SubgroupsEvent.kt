/*
 * Subgroups screen events, carrying either a text message or a ChatRoute to open.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups

import ru.garsario.garsario.app.nav.ChatRoute

sealed interface SubgroupsEvent {
    data class Message(val text: String) : SubgroupsEvent
    data class Open(val route: ChatRoute) : SubgroupsEvent
}
