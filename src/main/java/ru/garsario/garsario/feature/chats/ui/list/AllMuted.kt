/*
 * True only when every summary is muted; an empty list gives true.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

private fun List<ChatSummary>.allMuted(): Boolean = all { it.muted }
