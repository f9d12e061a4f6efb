/*
 * Bundles a ChatMentionOwner with a list of ChatMember values as one value.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatMember

data class CallInviteRoster(
    val owner: ChatMentionOwner,
    val members: List<ChatMember>,
)
