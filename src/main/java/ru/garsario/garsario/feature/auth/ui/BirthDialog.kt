package ru.garsario.garsario.feature.auth.ui

/** Какой диалог рождения раскрыт: даты или года. */
internal enum class BirthDialog { None, Date, Year }
