package ru.garsario.garsario.feature.contacts.data

import java.text.Collator
import java.util.Locale

/**
 * Один источник порядка контактов.
 *
 * Сортировка — по [Collator] RU-локали, а не по `String.compareTo`.
 * `compareTo` сравнивает UTF-16 коды: заглавные уходят ВПЕРЕДИ всех строчных,
 * «Яна» встанет перед «аня». Для русского списка это неверный порядок. Порядок —
 * по имени; логин и серверный `id` идут тай-брейкерами.
 */
internal object ContactOrder {
    private val collator: Collator = Collator.getInstance(Locale.forLanguageTag("ru-RU")).apply {
        // SECONDARY: регистр не различается, диакритика — различается.
        strength = Collator.SECONDARY
    }

    /**
     * Names equal under SECONDARY collation, such as "аня" and "Аня", fall through to login and
     * then id.
     */
    val comparator: Comparator<MatchedContact> = Comparator { a, b ->
        when {
            // Безымянный — последним.
            a.displayName.isEmpty() && b.displayName.isNotEmpty() -> 1
            a.displayName.isNotEmpty() && b.displayName.isEmpty() -> -1
            else -> {
                val byName = collator.compare(a.displayName, b.displayName)
                if (byName != 0) {
                    byName
                } else {
                    val byLogin = collator.compare(a.login, b.login)
                    // The last tie-break is plain compareTo on id, so two different contacts never
                    // compare as equal.
                    if (byLogin != 0) byLogin else a.id.compareTo(b.id)
                }
            }
        }
    }

    /**
     * Свёрнуть по серверному `id` и расставить.
     */
    fun arrange(found: List<MatchedContact>): List<MatchedContact> =
        found.distinctBy { it.id }.sortedWith(comparator)
}
