/*
 * True only when every summary is pinned; an empty list gives true.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

private fun List<ChatSummary>.allPinned(): Boolean = all { it.pinned }
