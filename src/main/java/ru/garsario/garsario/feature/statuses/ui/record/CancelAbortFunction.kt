/*
 * Wraps the view model's cancelAbort call as a no-argument function object.
 */
package ru.garsario.garsario.feature.statuses.ui.record

internal class CancelAbortFunction(private val viewModel: RecordVideoViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelAbort()
}
