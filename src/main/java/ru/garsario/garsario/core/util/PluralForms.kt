package ru.garsario.garsario.core.util

/**
 * Три формы существительного для русского числительного и сборка
 * «число + форма».
 */
class PluralForms(val one: String, val few: String, val many: String) {
    /** Форма слова для числа [n] без самого числа. */
    fun of(n: Int): String = RuPlural.choose(n, one, few, many)

    /** Число и форма слова через пробел. */
    fun count(n: Int): String = "$n ${of(n)}"
}
