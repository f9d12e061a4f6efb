/*
 * Wraps a focus request as a suspend block with a coroutine scope receiver, so it can be passed
 * where such a block is expected. The scope is accepted but not read.
 */
package ru.garsario.garsario.feature.share

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

    internal class ShareRequestFocusAction(
        private val focus: FocusRequester,
    ) : suspend CoroutineScope.() -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            focus.requestFocus()
        }
    }
