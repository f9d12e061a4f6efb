/*
 * Adapts ProfileViewModel.toggleTheme to a plain () -> Unit callback.
 */
package ru.garsario.garsario.feature.profile.ui

private class ToggleThemeAction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleTheme()
}
