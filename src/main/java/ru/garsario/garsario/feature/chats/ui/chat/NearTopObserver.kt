package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

/** Догрузка при приближении к концу списка: следит за последней видимой строкой, total и offset. */
internal suspend fun  observeNearTop(listState: LazyListState, vm: ChatViewModel) {
    snapshotFlow {
        val li = listState.layoutInfo
        val last = li.visibleItemsInfo.lastOrNull()?.index ?: -1
        // The scroll offset makes every scroll step emit again, because snapshotFlow skips equal
        // consecutive values.
        Triple(last, li.totalItemsCount, listState.firstVisibleItemScrollOffset)
    }.collect(NearTopCollector(vm))
}
