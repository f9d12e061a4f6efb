/*
 * Stores each IntRect this callback receives in menus.anchors under the chat's id; ChatRowItem
 * passes it to a row as onAnchor.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.ui.unit.IntRect
import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class AnchorRecorder(private val menus: ChatMenus, private val chat: ChatSummary) : (IntRect) -> Unit {
    override fun invoke(it: IntRect) {
        menus.anchors[chat.id] = it
    }
}
