/*
 * Turns a throwable into error text: a missing throwable gets a fixed network message, and text
 * without the error prefix gets it prepended.
 */
@file:JvmName("AnnouncementsViewModelKt")

package ru.garsario.garsario.feature.announcements.ui

import ru.garsario.garsario.core.api.ApiErrors

fun announcementsErrorText(t: Throwable?): String {
    val base = t?.let { ApiErrors.message(it) } ?: "Ошибка сети. Проверьте подключение."
    return if (base.startsWith("Ошибка")) base else "Ошибка: $base"
}
