/*
 * Suspend callback that animates pager to a fixed page and ignores its CoroutineScope argument.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal class PageScrollAction(
    private val pager: PagerState,
    private val page: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pager.animateScrollToPage(page)
    }
}
