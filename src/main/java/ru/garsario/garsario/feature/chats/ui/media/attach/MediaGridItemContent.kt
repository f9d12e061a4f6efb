package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density

// Тело ячейки медиа в сетке вложений: плитка с отметкой выбора.
// В развёрнутой панели ячейка квадратная, в свёрнутой — высота берётся из геометрии панели.
internal class MediaGridItemContent(
    private val items: List<LibraryMedia>,
    private val expanded: Boolean,
    private val density: Density,
    private val selection: MutableState<List<LibraryMedia>>,
    private val geometry: AttachmentGeometry121,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws if index is outside items, so the index must come from the same list the grid was
        // built from.
        val item = items[index]
        // Медиа выбрано, если в выборке есть элемент с тем же uri.
        val selected = selection.value.any { it.uri == item.uri }
        val onClick =
            remember(item) {
                MediaSelectAction(item, selection)
            }
        // Both branches set the same test tag and differ only in size. The collapsed height is in
        // pixels and is converted to dp through density.
        val mediaTileModifier = if (expanded) Modifier.aspectRatio(1f).testTag("attachment-media103:${item.uri}") else Modifier.height(with(density) { geometry.collapsedCellHeight.toDp() }).testTag("attachment-media103:${item.uri}")
        // Семантика плитки отражает состояние выбора.
        val mediaSemantics =
            remember(selected) {
                SelectedSemantics(selected)
            }
        MediaTile(item, selected, onClick, mediaTileModifier.semantics(mergeDescendants = false, properties = mediaSemantics))
    }
}
