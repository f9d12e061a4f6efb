package ru.garsario.garsario.feature.statuses.ui

/** Пейджер остановился на странице [index]. */
class PageSettledAction13(
    private val viewModel: StatusesViewModel,
) : (Int) -> Unit {
    /**
     * index is passed through as is, with no range check here.
     */
    override fun invoke(index: Int) {
        viewModel.onPageSettled(index)
    }
}
