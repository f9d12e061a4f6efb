/*
 * A no-argument action bound to one ThemeGroup; calling it asks the view model to choose that
 * group.
 */
package ru.garsario.garsario.feature.themes.ui

import ru.garsario.garsario.feature.themes.data.ThemeGroup

internal class ThemeChooseAction(
    private val viewModel: ThemesViewModel,
    private val group: ThemeGroup,
) : () -> Unit {
    override fun invoke() {
        viewModel.choose(group)
    }
}
