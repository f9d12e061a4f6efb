/*
 * Builds a lambda calling the gateway's mentionOwner each time it runs.
 */
package ru.garsario.garsario.feature.chats.ui.chat

internal fun mentionOwnerOf(gateway: ChatScreenGateway): () -> ChatMentionOwner? = { gateway.mentionOwner() }
