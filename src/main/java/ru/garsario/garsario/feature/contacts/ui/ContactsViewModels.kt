package ru.garsario.garsario.feature.contacts.ui

import ru.garsario.garsario.core.api.ApiErrors

/** Text for a contacts error: the [ApiErrors.message] text, prefixed with "Ошибка: " unless it
 *  already starts with "Ошибка". */
fun contactsErrorText(t: Throwable): String = ApiErrors.message(t).let { if (it.startsWith("Ошибка")) it else "Ошибка: $it" }
