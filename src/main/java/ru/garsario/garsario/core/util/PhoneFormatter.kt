package ru.garsario.garsario.core.util

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Форматирование российского номера телефона: `+7 (XXX) XXX-XX-XX`.
 * Нормализация к E.164 (`+7XXXXXXXXXX`).
 *
 * Форматирование строк — ручное, без платформенно-зависимой локали.
 */
object PhoneFormatter {
    /** Маска-плейсхолдер (для hint поля ввода). */
    const val HINT: String = "+7 (___) ___-__-__"

    /**
     * Отформатировать произвольный ввод в `+7 (XXX) XXX-XX-XX`.
     * Принимает номер с `7`/`8`/`+7` в начале и любые не цифры.
     * Ограничивает 11 цифрами (полный номер РФ).
     */
    fun format(input: String): String {
        var digits = digitsOf(input)
        // A leading 8 is treated as the domestic prefix, e.g. "89161234567" becomes "79161234567".
        if (digits.startsWith('8')) digits = "7" + digits.substring(1)
        // Input without a country code gets 7 prepended, so empty input yields just "+7".
        if (!digits.startsWith('7')) digits = "7$digits"
        if (digits.length > 11) digits = digits.substring(0, 11)
        // Цифры после 7.
        val tail = digits.substring(1)

        val sb = StringBuilder()
        sb.append("+7")
        if (tail.isEmpty()) return sb.toString()
        sb.append(" (")
        sb.append(tail, 0, minOf(tail.length, 3))
        // Until a digit follows the area code the bracket stays open, e.g. "+7 (916".
        if (tail.length <= 3) return sb.toString()
        sb.append(')')
        if (tail.length <= 3) return sb.toString()
        sb.append(' ')
        sb.append(tail, 3, minOf(tail.length, 6))
        if (tail.length <= 6) return sb.toString()
        sb.append('-')
        sb.append(tail, 6, minOf(tail.length, 8))
        if (tail.length <= 8) return sb.toString()
        sb.append('-')
        sb.append(tail, 8, minOf(tail.length, 10))
        // A full number renders as "+7 (916) 123-45-67"; digits beyond 11 were cut above.
        return sb.toString()
    }

    /**
     * Переформатировать текст [newValue]; каретка ставится в конец.
     */
    fun formatEditUpdate(
        oldValue: TextFieldValue,
        newValue: TextFieldValue,
    ): TextFieldValue {
        // The caret always jumps to the end, even after an edit in the middle.
        val formatted = format(newValue.text)
        return TextFieldValue(
            text = formatted,
            selection = TextRange(formatted.length),
        )
    }

    /**
     * Отформатировать [incoming], не ломая IME-композицию.
     *
     * Если текст не изменился и композиция не завершилась (у [current] её
     * нет или она есть у [incoming]), [incoming] возвращается как есть;
     * иначе значение переформатируется.
     */
    fun edit(
        current: TextFieldValue,
        incoming: TextFieldValue,
    ): TextFieldValue {
        // A non-collapsed composition range means the IME is still composing.
        val currentComposing = current.composition?.collapsed == false
        val incomingComposing = incoming.composition?.collapsed == false
        val pureSelection = current.text == incoming.text &&
            (!currentComposing || incomingComposing)
        // Returning incoming untouched keeps its selection and composition; reformatting here
        // would break the IME's active composition.
        if (pureSelection) return incoming

        return formatEditUpdate(current, incoming)
    }

    /** Нормализовать в E.164: `+7XXXXXXXXXX`. */
    fun toE164(formatted: String): String {
        var digits = digitsOf(formatted)
        if (digits.startsWith('8')) digits = "7" + digits.substring(1)
        // Unlike format, no length cap is applied here, and empty input yields "+7".
        return "+" + (if (digits.startsWith('7')) digits else "7$digits")
    }

    /** Полон ли номер: `+7` + 10 цифр. */
    fun isComplete(formatted: String): Boolean = digitsOf(formatted).length == 11

    private fun digitsOf(s: String): String =
        buildString {
            for (c in s) if (c in '0'..'9') append(c)
        }
}
