package ru.garsario.garsario.feature.profile.data

/** Поле карточки профиля. */
enum class CardField { SecondName, Phone, BirthDate, Gender, MaritalStatus, Bio }
