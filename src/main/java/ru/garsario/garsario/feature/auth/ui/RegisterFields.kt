/*
 * Holds raw registration input before conversion by toForm: text fields default to empty, gender
 * to Gender.Unspecified and birth to null.
 */
package ru.garsario.garsario.feature.auth.ui

import java.time.LocalDate

/**
 * toString shows the password as three bullets, but equals, hashCode and copy still use the real
 * value.
 */
data class RegisterFields(
    val phone: String = "",
    val lastName: String = "",
    val firstName: String = "",
    val secondName: String = "",
    val gender: Gender = Gender.Unspecified,
    val maidenName: String = "",
    val birth: LocalDate? = null,
    val birthYearOnly: Boolean = false,
    val login: String = "",
    val password: String = "",
) {
    /** Пароль в строковом представлении скрыт. */
    override fun toString(): String =
        "RegisterFields(phone=$phone, lastName=$lastName, firstName=$firstName, secondName=$secondName, " +
            "gender=$gender, maidenName=$maidenName, birth=$birth, birthYearOnly=$birthYearOnly, " +
            "login=$login, password=\u2022\u2022\u2022)"
}
