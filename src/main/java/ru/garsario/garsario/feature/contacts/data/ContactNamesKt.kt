@file:JvmName("ContactNamesKt")

package ru.garsario.garsario.feature.contacts.data

/**
 * When a key is in both maps, the synced name wins over the local one.
 */
internal fun mergedContactNames080(
    local: Map<String, String>,
    synced: Map<String, String>,
): Map<String, String> = local + synced

/**
 * Ключ из телефона.
 *
 * Оставляем только цифры, так что `+7 (999) 123-45-67` и `89991234567` дают
 * один ключ. 10 цифр без `+` дополняем `7` спереди, 11 цифр с ведущей `8`
 * переводим в `7…`. Короче 10 или длиннее 15 цифр — не номер, `null`.
 */
internal fun phoneKey(raw: String): String? {
    val digits = raw.filter { it.isDigit() }
    return when {
        // "999 123-45-67" gives "79991234567"; with a leading "+", ten digits are kept unchanged.
        digits.length == 10 && !raw.trim().startsWith('+') -> "7$digits"
        digits.length == 10 -> digits
        // "8 999 123 45 67" becomes "79991234567"; other 11-digit numbers pass through as they
        // are.
        digits.length == 11 && digits.startsWith('8') -> "7" + digits.drop(1)
        digits.length in 11..15 -> digits
        else -> null
    }
}
