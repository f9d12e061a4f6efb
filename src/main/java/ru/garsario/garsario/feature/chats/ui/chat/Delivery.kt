/*
 * Enumerates a message's delivery states, from sending or failed to read.
 */
package ru.garsario.garsario.feature.chats.ui.chat

/**
 * Состояние доставки сообщения.
 */
enum class Delivery {
    Sending,
    Failed,
    Sent,
    Delivered,
    Read,
}
