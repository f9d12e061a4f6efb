/*
 * Turns each emitted page index into the key of the matching gallery item and stores it in
 * currentKey.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class CurrentKeyUpdater(
    private val latest: State<List<GalleryItem>>,
    private val currentKey: MutableState<String>,
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        // An out-of-range index, such as 5 with 3 items, leaves the key unchanged.
        latest.value.getOrNull(value)?.let { currentKey.value = it.key }
    }
}
