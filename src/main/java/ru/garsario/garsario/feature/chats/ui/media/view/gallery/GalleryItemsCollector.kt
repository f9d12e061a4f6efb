/*
 * Maps each message list to gallery items through GalleryRules.collect, and passes origin along
 * until it appears in a list.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import ru.garsario.garsario.feature.chats.data.ChatMessage

class GalleryItemsCollector(
    private val downstream: FlowCollector<List<GalleryItem>>,
    private val seenOrigin: Ref.BooleanRef,
    private val origin: ChatMessage,
) : FlowCollector<List<ChatMessage>> {

    override suspend fun emit(value: List<ChatMessage>) {
        // The shared flag is never reset here, so once one list holds origin, every later list
        // passes null.
        if (value.any { it.id == origin.id }) seenOrigin.element = true
        downstream.emit(GalleryRules.collect(value, if (seenOrigin.element) null else origin))
    }
}
