package ru.garsario.garsario.feature.auth.ui

/** Ошибки валидации. */
data class RegisterErrors(
    val phone: String? = null,
    val lastName: String? = null,
    val firstName: String? = null,
    val password: String? = null,
) { val isValid get() = phone == null && lastName == null && firstName == null && password == null }
