package ru.garsario.garsario.feature.statuses.ui

/** Открыть ленту на кадре [index]. */
class OpenFeedAtAction3(
    private val viewModel: StatusesViewModel,
) : (Int) -> Unit {
    /**
     * index reaches openFeedAt unchanged; no bounds check is made here.
     */
    override fun invoke(index: Int) {
        viewModel.openFeedAt(index)
    }
}
