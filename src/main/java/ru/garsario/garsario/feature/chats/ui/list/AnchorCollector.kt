package ru.garsario.garsario.feature.chats.ui.list

/** При открытии строки — фиксирует её ключ как «открытую». */
internal class AnchorCollector(
    private val rows: SwipeRows,
    private val key: Any?,
) : kotlinx.coroutines.flow.FlowCollector<RowAnchor> {
    override suspend fun emit(a: RowAnchor) {
        // Closed and full-swipe anchors leave openKey untouched; only open anchors claim it.
        if (a == RowAnchor.StartOpen || a == RowAnchor.EndOpen) {
            rows.openKey = key
        }
    }
}
