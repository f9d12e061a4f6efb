package ru.garsario.garsario.feature.statuses.ui

/** Переход к кадрам следующего автора. */
class OpenNextAuthorAction15(
    private val viewModel: StatusesViewModel,
) : () -> Boolean {
    /**
     * Returns the view model's result unchanged, so callers can branch on it.
     */
    override fun invoke(): Boolean = viewModel.openNextAuthor()
}
