package ru.garsario.garsario.feature.auth.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Маска RU-номера: текст поля каждый раз переформатируется из введённых цифр,
 * каретка ставится в конец.
 *
 * Если правка укоротила текст, но набор цифр не изменился (стёрт только символ
 * форматирования), удаляется цифра перед кареткой.
 */
object RuPhoneMask : PhoneMask {
    override val visualTransformation: VisualTransformation = VisualTransformation.None

    override fun isComplete(s: String): Boolean = super.isComplete(s)

    override fun toE164(s: String): String = super.toE164(s)

    override fun onValueChange(old: TextFieldValue, new: TextFieldValue): TextFieldValue {
        // An unchanged text, such as a caret-only move, is returned as is and keeps the user's
        // selection.
        if (new.text == old.text) return new

        var digits = asciiDigits(new.text)
        // Стёрт только разделитель — удаляем ближайшую цифру слева от каретки.
        if (new.text.length < old.text.length && digits == asciiDigits(old.text)) {
            val cursor = new.selection.start
            // This counts the digits left of the caret. With 2 of them, the digit at index 1 is
            // removed.
            val digitBeforeCursor = asciiDigits(new.text.take(cursor)).length
            if (digitBeforeCursor > 0) digits = digits.removeRange(digitBeforeCursor - 1, digitBeforeCursor)
        }

        val formatted = formatRuPhone(digits)
        // The caret always ends up at the end, even after a mid-text edit.
        return TextFieldValue(formatted, TextRange(formatted.length))
    }
}
