/*
 * Captures a thumbnail index, so a click with no arguments calls onPick with that index.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

internal class ThumbPickAction(
    private val onPick: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {

    override fun invoke() {
        onPick(index)
    }
}
