package ru.garsario.garsario.feature.auth.ui

/** Shortest accepted password. */
const val MIN_PASSWORD_LENGTH = 6

/** Required-fields check for the login form: returns a message per empty
 *  field. */
fun validateLogin(identifier: String, password: String): LoginErrors = LoginErrors(
    identifier = if (identifier.isBlank()) "Введите телефон или логин" else null,
    password = if (password.isEmpty()) "Введите пароль" else null,
)

/** Registration validation: returns a message per invalid field. */
fun RegisterFields.validate(isPhoneComplete: (String) -> Boolean) = RegisterErrors(
    phone = if (isPhoneComplete(phone)) null else "Введите номер полностью",
    lastName = if (lastName.isBlank()) "Укажите фамилию" else null,
    firstName = if (firstName.isBlank()) "Укажите имя" else null,
    password = if (password.length < MIN_PASSWORD_LENGTH)
        "Минимум $MIN_PASSWORD_LENGTH символов" else null,
)
