package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.chats.data.Attachment

/**
 * Передаёт готовое вложение во вьюмодель вместе с текущим обработчиком
 * [readyState] и закрывает пикер, если доставка прошла.
 */
internal class PickerCollector(
    private val vm: GifStickerPickerViewModel116,
    private val readyState: State<(Attachment) -> Unit>,
    private val dismissState: State<() -> Unit>,
) : FlowCollector<PickerReady116> {
    /**
     * The handler is read from readyState on every emit, so the latest one is used, not the one
     * seen at construction.
     */
    override suspend fun emit(value: PickerReady116) {
        // The picker closes only when deliver returns true; on false it stays open.
        if (vm.deliver(value, readyState.value)) dismissState.value()
    }
}
