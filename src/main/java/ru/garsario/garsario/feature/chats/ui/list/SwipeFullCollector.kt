/*
 * Collects anchor changes for one row and acts only on the two full-swipe anchors. Button lists
 * are read through State at each emission, so the current click handlers are used, not those
 * present at construction. It shares SwipeRows with AnchorCollector, and clears openKey only while
 * it still holds this row's key, so a row opened in the meantime stays marked. The closing
 * animation suspends emit until it ends.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.runtime.State

/**
 * Полный свайп (StartFull/EndFull): выполняет действие первой кнопки,
 * если она допускает полный свайп, снимает отметку открытой строки
 * и возвращает строку в положение Closed.
 */
internal class SwipeFullCollector(
    private val rows: SwipeRows,
    private val key: Any?,
    private val state: AnchoredDraggableState<RowAnchor>,
    private val startNow: State<List<SwipeButton>>,
    private val endNow: State<List<SwipeButton>>,
) : kotlinx.coroutines.flow.FlowCollector<RowAnchor> {
    override suspend fun emit(a: RowAnchor) {
        when (a) {
            RowAnchor.StartFull -> startNow.value.firstOrNull()
                ?.takeIf { it.allowFullSwipe }?.onClick?.invoke()
            // If the list is empty or the first button lacks allowFullSwipe, the chain gives null
            // and no action runs. The row is still unmarked and closed below.
            RowAnchor.EndFull -> endNow.value.firstOrNull()
                ?.takeIf { it.allowFullSwipe }?.onClick?.invoke()
            else -> return
        }
        if (rows.openKey == key) rows.openKey = null
        state.animateTo(RowAnchor.Closed, tween(260))
    }
}
