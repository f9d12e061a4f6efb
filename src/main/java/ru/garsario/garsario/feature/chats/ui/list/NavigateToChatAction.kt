/*
 * Opens the route that chatRoute builds for the chat; RowAvatarTap hands it to the avatar viewer
 * as its open-chat action.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.navigation.NavHostController
import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class NavigateToChatAction(private val nav: NavHostController, private val chat: ChatSummary) : () -> Unit {
    override fun invoke() {
        nav.navigate(chatRoute(chat))
    }
}
