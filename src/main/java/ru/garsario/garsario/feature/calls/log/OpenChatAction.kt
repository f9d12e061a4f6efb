/*
 * Wraps openChat as a function of a log entry, and passes the nav controller and the shared
 * openedChat flag on every call.
 */
package ru.garsario.garsario.feature.calls.log

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/** Открывает чат по записи журнала. */
private class OpenChatAction(
    private val nav: NavHostController,
    private val openedChat: MutableState<Boolean>,
) : (CallLogEntry) -> Unit {
    override fun invoke(entry: CallLogEntry) {
        openChat(nav, openedChat, entry)
    }
}
