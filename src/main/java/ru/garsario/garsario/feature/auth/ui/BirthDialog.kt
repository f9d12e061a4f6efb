package ru.garsario.garsario.feature.auth.ui

/** Какой диалог рождения раскрыт: даты или года. */
private enum class BirthDialog { None, Date, Year }
