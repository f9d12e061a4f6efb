package ru.garsario.garsario.feature.auth.ui

/**
 * Optional values are nullable here rather than empty strings, and acceptTerms defaults to false.
 * Any new field must be added to toString by hand, or its string form will omit it.
 */
data class RegisterForm(
    val phone: String,
    val firstName: String,
    val lastName: String,
    val secondName: String?,
    val maidenName: String?,
    val gender: String?,
    val birthDate: String?,
    val birthYearOnly: Boolean?,
    val login: String?,
    val password: String,
    /** Пользователь дал согласие с пользовательским соглашением */
    val acceptTerms: Boolean = false,
    /** Версия соглашения, на которое дал согласие */
    val termsVersion: String? = null,
) {
    /** Пароль в строковом представлении скрыт. */
    override fun toString(): String =
        "RegisterForm(phone=$phone, firstName=$firstName, lastName=$lastName, secondName=$secondName, " +
            "maidenName=$maidenName, gender=$gender, birthDate=$birthDate, birthYearOnly=$birthYearOnly, " +
            "login=$login, password=\u2022\u2022\u2022, acceptTerms=$acceptTerms, termsVersion=$termsVersion)"
}
