/*
 * Adapts ThemesViewModel.setDarkFrom into a (LocalTime) -> Unit callback, forwarding each time
 * unchanged.
 */
package ru.garsario.garsario.feature.themes.ui

import java.time.LocalTime

private class DarkFromSetter(
    private val viewModel: ThemesViewModel,
) : (LocalTime) -> Unit {
    override fun invoke(
        time: LocalTime,
    ) {
        viewModel.setDarkFrom(time)
    }
}
