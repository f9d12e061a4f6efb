package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector

/** Коллектор срабатывания догрузки: при выходе за порог зовёт пагинацию. */
internal class NearTopCollector(private val vm: ChatViewModel) : FlowCollector<Triple<Int, Int, Int>> {
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        val (lastVisible, total, _) = value
        // Fires within six rows of the end (with 50 rows, from row 44 on). An empty list never
        // fires, and the offset is ignored here.
        if (total > 0 && lastVisible >= total - 6) vm.onNearTop()
    }
}
