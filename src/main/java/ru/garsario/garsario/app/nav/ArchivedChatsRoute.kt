/*
 * Serializable singleton route for archived chats; navigating there passes no arguments.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data object ArchivedChatsRoute
