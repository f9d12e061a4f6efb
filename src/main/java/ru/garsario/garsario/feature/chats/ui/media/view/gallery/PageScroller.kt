/*
 * Wraps an animated scroll of the pager to a fixed page, which runs when the suspending scroll()
 * is called.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import androidx.compose.foundation.pager.PagerState

internal class PageScroller(
    private val pager: PagerState,
    private val page: Int,
) {

    suspend fun scroll() {
        pager.animateScrollToPage(page)
    }
}
