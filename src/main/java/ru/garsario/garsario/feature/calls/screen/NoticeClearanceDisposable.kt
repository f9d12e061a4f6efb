/*
 * When disposed, calls setNoticeClearance with null on the call screen view model.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.DisposableEffectResult

private class NoticeClearanceDisposable(
    private val vm: CallScreenViewModel,
) : DisposableEffectResult {
    override fun dispose() = vm.setNoticeClearance(null)
}
