/*
 * Wraps the view model's confirmAbort call as a no-argument function object.
 */
package ru.garsario.garsario.feature.statuses.ui.record

internal class ConfirmAbortFunction(private val viewModel: RecordVideoViewModel) : () -> Unit {
    override fun invoke() = viewModel.confirmAbort()
}
