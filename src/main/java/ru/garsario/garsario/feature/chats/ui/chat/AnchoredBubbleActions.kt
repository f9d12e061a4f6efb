/*
 * Wraps a BubbleActions so taps and long presses go to its overloads with the anchor's bounds,
 * read at call time; other members delegate unchanged.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.ui.motion.FloatingContextAnchor103

internal class AnchoredBubbleActions(
    private val actions: BubbleActions,
    private val anchor: FloatingContextAnchor103,
) : BubbleActions by actions {
    override fun onLongPress(m: ChatMessage) = actions.onLongPress(m, anchor.bounds)
    override fun onTap(m: ChatMessage) = actions.onTap(m, anchor.bounds)
}
