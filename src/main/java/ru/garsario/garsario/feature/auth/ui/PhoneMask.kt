package ru.garsario.garsario.feature.auth.ui

import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation

interface PhoneMask {
    /** Возвращает отформатированный ввод (VisualTransformation). */
    val visualTransformation: VisualTransformation

    /** Обрабатывает изменение значения поля. */
    fun onValueChange(old: TextFieldValue, new: TextFieldValue): TextFieldValue

    /** Проверяет, что номер введён полностью. */
    fun isComplete(text: String): Boolean =
        asciiDigits(text).length == 11

    /** Приводит к виду +7XXXXXXXXXX */
    fun toE164(text: String): String {
        val digits = asciiDigits(text)
        // A leading 8 becomes 7, so "8 (916) 123-45-67" gives "+79161234567". Any other first
        // digit gets 7 prepended, and input without digits yields "+7".
        val normalized = when {
            digits.startsWith('8') -> "7" + digits.substring(1)
            digits.startsWith('7') -> digits
            else -> "7$digits"
        }
        return "+$normalized"
    }
}
