/*
 * Holds the form state for one person card and moves it into a KinPerson. of() fills a draft from
 * a card, toNewPerson builds a new card with an empty id, applyTo overwrites an edited card in
 * place, and applyToEgo copies only the two visibility settings; name fields are trimmed on the
 * way out.
 */
package ru.garsario.garsario.feature.tree.family

import java.time.LocalDate

import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.core.util.Names

/**
 * Черновик редактирования карточки (форма).
 */
data class KinDraft(
    val lastName: String,
    val firstName: String,
    val middleName: String,
    val secondName: String,
    val maidenName: String,
    val gender: String,              // male|female|unspecified
    val birth: LocalDate?,
    val birthYearOnly: Boolean,
    val visibilityKolen: Int?,
    val showBirthYearInTree: Boolean,
    val picked: KinMatch?,
) {
    private val isFemale: Boolean get() = gender == "female"
    val hasName: Boolean get() = DartCompat.trim(lastName).isNotEmpty() || DartCompat.trim(firstName).isNotEmpty()
    /**
     * Any gender other than female yields an empty maiden name, so saving a card as male erases a
     * stored maiden name.
     */
    private val maiden: String get() = if (isFemale) DartCompat.trim(maidenName) else ""
    /**
     * Null when no date is set, which also clears the card's birth date in applyTo.
     */
    val birthIso: String? get() = birth?.let { Names.birthDateToServer(it) }

    /** Новая карточка для добавления. */
    fun toNewPerson(): KinPerson = KinPerson(
        id = "",
        lastName = DartCompat.trim(lastName),
        firstName = DartCompat.trim(firstName),
        middleName = DartCompat.trim(middleName),
        secondName = DartCompat.trim(secondName),
        maidenName = maiden,
        gender = gender,
        birthDate = birthIso,
        birthYearOnly = birthYearOnly,
        matchedUserId = picked?.id,
        avatarUrl = picked?.avatarUrl,
        visibilityKolen = visibilityKolen,
        showBirthYearInTree = showBirthYearInTree,
    )

    /**
     * Применить к существующей (edit-режим).
     */
    fun applyTo(p: KinPerson) {
        p.lastName = DartCompat.trim(lastName)
        p.firstName = DartCompat.trim(firstName)
        p.middleName = DartCompat.trim(middleName)
        p.secondName = DartCompat.trim(secondName)
        p.maidenName = maiden
        p.gender = gender
        p.visibilityKolen = visibilityKolen
        p.birthDate = birthIso
        p.birthYearOnly = birthYearOnly
        // A picked match links the card to that user, and its avatar replaces the old one only
        // when non-null; without a pick the existing link and avatar stay.
        if (picked != null) {
            p.matchedUserId = picked.id
            p.avatarUrl = picked.avatarUrl ?: p.avatarUrl
        }
        // Any save through applyTo marks the card as no longer a placeholder.
        p.placeholder = false
        p.showBirthYearInTree = showBirthYearInTree
    }

    /** Для пользователя ЭГО: только настройки видимости в дереве. */
    fun applyToEgo(p: KinPerson) {
        p.visibilityKolen = visibilityKolen
        p.showBirthYearInTree = showBirthYearInTree
    }

    companion object {
        /**
         * Any gender other than female or male, including an empty one, becomes unspecified in the
         * form. The draft starts with no pick, so applyTo keeps the card's current link.
         */
        fun of(p: KinPerson): KinDraft = KinDraft(
            lastName = p.lastName,
            firstName = p.firstName,
            middleName = p.middleName,
            secondName = p.secondName,
            maidenName = p.maidenName,
            gender = when (p.gender) {
                "female" -> "female"; "male" -> "male"; else -> "unspecified"
            },
            birth = Names.parseBirthDate(p.birthDate),
            birthYearOnly = p.birthYearOnly,
            visibilityKolen = p.visibilityKolen,
            showBirthYearInTree = p.showBirthYearInTree,
            picked = null,
        )
    }
}
