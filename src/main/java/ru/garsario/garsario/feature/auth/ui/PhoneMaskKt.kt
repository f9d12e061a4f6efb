/*
 * Phone text helpers: formatting is delegated to PhoneFormatter, and asciiDigits keeps only
 * '0'..'9', so "+7 (9" becomes "79".
 */
@file:JvmName("PhoneMaskKt")

package ru.garsario.garsario.feature.auth.ui

import ru.garsario.garsario.core.util.PhoneFormatter

fun formatRuPhone(input: String): String =
    PhoneFormatter.format(input)

fun asciiDigits(text: String): String = text.filter { it in '0'..'9' }
