/*
 * Adapts EditProfileViewModel.save into a plain no-argument function.
 */
package ru.garsario.garsario.feature.profile.ui

internal class EditProfileSaver(
    private val viewModel: EditProfileViewModel
) : () -> Unit {
    override fun invoke() = viewModel.save()
}
