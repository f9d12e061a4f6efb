/*
 * Forwards every edited TextFieldValue, including selection and composition, unchanged to the view
 * model bound at construction.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.text.input.TextFieldValue

/** Изменение текста ввода ([ChatViewModel.onInputChange]). */
internal class InputChangeFunction(private val vm: ChatViewModel) : (TextFieldValue) -> Unit {
    override fun invoke(v: TextFieldValue) = vm.onInputChange(v)
}
