package ru.garsario.garsario.feature.profile.data

/**
 * Строка карточки профиля: поле, подпись и значение для отображения.
 */
data class CardRow(
    val field: CardField,
    val label: String,
    val value: String,
)
