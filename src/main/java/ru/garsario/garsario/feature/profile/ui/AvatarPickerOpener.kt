/*
 * Adapts an AvatarPicker into a plain function that opens it.
 */
package ru.garsario.garsario.feature.profile.ui

internal class AvatarPickerOpener(
    private val picker: AvatarPicker
) : () -> Unit {
    override fun invoke() = picker.open()
}
