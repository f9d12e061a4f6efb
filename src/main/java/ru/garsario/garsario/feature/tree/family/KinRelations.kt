package ru.garsario.garsario.feature.tree.family

/**
 * Типы связей и их ярлыки; в UI ярлык показывается через [label].
 */
object KinRelations {

    /** `relation -> ярлык`. */
    val labels: Map<String, String> = linkedMapOf(
        "father" to "Отец",
        "adoptedfather" to "Приёмный отец",
        "mother" to "Мать",
        "adoptedmother" to "Приёмная мать",
        "brother" to "Брат",
        "stepbrother" to "Сводный брат",
        "sister" to "Сестра",
        "stepsister" to "Сводная сестра",
        "son" to "Сын",
        "adoptedson" to "Приёмный сын",
        "daughter" to "Дочь",
        "adopteddaughter" to "Приёмная дочь",
        "spouse" to "Супруг(а)",
    )

    /** Список типов связей (без супруга) в порядке для UI. */
    val order: List<String> = listOf(
        "father",
        "adoptedfather",
        "mother",
        "adoptedmother",
        "brother",
        "stepbrother",
        "sister",
        "stepsister",
        "son",
        "adoptedson",
        "daughter",
        "adopteddaughter",
    )

    /** Родительские типы: отец и мать, включая приёмных. */
    val father: List<String> = listOf("father", "adoptedfather")
    /**
     * Each group pairs the base type with its adopted or step variant, so a membership check
     * covers both.
     */
    val mother: List<String> = listOf("mother", "adoptedmother")
    /** Братья и сёстры, включая сводных. */
    val siblings: List<String> = listOf(
        "brother", "stepbrother",
        "sister", "stepsister",
    )
    /** Дети, включая приёмных. */
    val children: List<String> = listOf(
        "son", "adoptedson",
        "daughter", "adopteddaughter",
    )
    /**
     * Spouse appears in labels but not in order, so UI built from order never lists it; it is
     * reachable only through this list.
     */
    val spouse: List<String> = listOf("spouse")

    /** Пол по типу связи. */
    fun genderOf(relation: String): String = when (relation) {
        "father", "adoptedfather",
        "brother", "stepbrother",
        "son", "adoptedson" -> "male"
        "mother", "adoptedmother",
        "sister", "stepsister",
        "daughter", "adopteddaughter" -> "female"
        else -> "unspecified"
    }

    /**
     * An unknown relation falls back to its own key, so "cousin" is shown as "cousin" rather than
     * failing.
     */
    fun label(relation: String): String = labels[relation] ?: relation

    /** Пол супруга по полу «якоря». */
    fun spouseGenderFor(anchorGender: String?): String = when (anchorGender) {
        "male" -> "female"
        "female" -> "male"
        else -> "unspecified"
    }
}
