/*
 * A (LocalTime) -> Unit callback that forwards each time to ThemesViewModel.setDarkTo.
 */
package ru.garsario.garsario.feature.themes.ui

import java.time.LocalTime

private class DarkToSetter(
    private val viewModel: ThemesViewModel,
) : (LocalTime) -> Unit {
    override fun invoke(
        time: LocalTime,
    ) {
        viewModel.setDarkTo(time)
    }
}
