/*
 * Wraps the view model's dropPending call as a no-argument function object.
 */
package ru.garsario.garsario.feature.statuses.ui.record

internal class DropPendingFunction(private val viewModel: RecordVideoViewModel) : () -> Unit {
    override fun invoke() = viewModel.dropPending()
}
