/*
 * Callback contract through which a chat bubble reports gestures on a message. Implementers must
 * supply the plain handlers, while the anchor overloads, forward and swipe-reply have defaults.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.unit.IntRect
import ru.garsario.garsario.feature.chats.data.ChatMessage

interface BubbleActions {
    fun onLongPress(m: ChatMessage)
    /**
     * Unless overridden, the anchor rectangle is dropped and the plain handler runs; onTap below
     * works the same way.
     */
    fun onLongPress(m: ChatMessage, anchor: IntRect?) { onLongPress(m) }
    fun onTap(m: ChatMessage)
    fun onTap(m: ChatMessage, anchor: IntRect?) { onTap(m) }
    fun onAuthor(m: ChatMessage)
    fun onCallRecord(m: ChatMessage, video: Boolean)
    fun onQuoteTap(m: ChatMessage)
    fun onReact(m: ChatMessage, emoji: String)
    fun onToggleSelect(m: ChatMessage)
    fun onForward(m: ChatMessage) {}
    fun onSwipeReply(m: ChatMessage) {}
    fun onToggleDay(dayKey: Int)
    fun onSelectDay(dayKey: Int)
}
