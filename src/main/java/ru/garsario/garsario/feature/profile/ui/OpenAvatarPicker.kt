/*
 * Adapts an AvatarPicker to a plain () -> Unit callback that opens the picker.
 */
package ru.garsario.garsario.feature.profile.ui

private class OpenAvatarPicker(private val picker: AvatarPicker) : () -> Unit {
    override fun invoke() = picker.open()
}
