/*
 * Registers five type-safe destinations in the navigation graph. For each destination, the
 * backstack entry's arguments are decoded into the screen's route object, and that object is
 * passed together with the shared NavHostController to the screen composable.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute

import ru.garsario.garsario.app.nav.AdminChatRoute
import ru.garsario.garsario.app.nav.ArchivedChatsRoute
import ru.garsario.garsario.app.nav.ChatInfoRoute
import ru.garsario.garsario.app.nav.ChatMediaRoute
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.feature.chats.ui.info.ChatInfoScreen
import ru.garsario.garsario.feature.chats.ui.info.ChatMediaScreen
import ru.garsario.garsario.feature.chats.ui.list.ArchivedChatsScreen

/**
 * Экраны чата: сам чат, информация, медиа, архив и чат администратора.
 * Тонкие обёртки: реальная логика — в [ChatScreen] и соседях.
 */

fun NavGraphBuilder.chatGraph(nav: NavHostController) {
    // toRoute's type argument is inferred from the screen's parameter type, so each screen must
    // accept the same route class its composable is registered with.
    composable<ChatRoute> { ChatScreen(it.toRoute(), nav) }
    composable<ChatInfoRoute> { ChatInfoScreen(it.toRoute(), nav) }
    composable<ChatMediaRoute> { ChatMediaScreen(it.toRoute(), nav) }
    // The archived and admin chat screens take no route arguments, so their entries are not
    // decoded.
    composable<ArchivedChatsRoute> { ArchivedChatsScreen(nav) }
    composable<AdminChatRoute> { AdminChatScreen(nav) }
}
