/*
 * Packs list flags, view settings and the per-chat typing map into a single Triple without
 * changing any of them.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.ui.chat.TypingSignal

/** Final assembly of the flags/view/typing triple. */
object TripleFactory {
    suspend operator fun invoke(
        flags: ListFlags,
        nav: ListView,
        typing: Map<String, TypingSignal>,
    ): Triple<ListFlags, ListView, Map<String, TypingSignal>> = Triple(flags, nav, typing)
}
