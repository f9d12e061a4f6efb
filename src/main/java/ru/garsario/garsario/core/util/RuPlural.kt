package ru.garsario.garsario.core.util

/**
 * Русское склонение по числу: 1/21/31… → one (1-е),
 * 2–4/22–24… → few (2-е), 5–20/25-30… → many (5-е). 11–14 — исключение
 * (всегда many). Пример: choose(n, "голос", "голоса", "голосов").
 */
object RuPlural {
    /** Нужная форма строки для числа [n]. */
    fun choose(n: Int, one: String, few: String, many: String): String {
        // mod, unlike %, keeps negative n in 0..99, so -21 picks the "one" form just like 21.
        val mod100 = n.mod(100)
        val mod10 = n.mod(10)
        return when {
            // Checked before mod10: 111 and 112 end in 1 and 2 but still take the "many" form.
            mod100 in 11..14 -> many
            mod10 == 1 -> one
            mod10 in 2..4 -> few
            else -> many
        }
    }

    val votes = PluralForms("голос", "голоса", "голосов")
    val statusHoursLeft = PluralForms("час", "часа", "часов")
    val statusMinutesLeft = PluralForms("минуту", "минуты", "минут")
    val photoSecondsHint = PluralForms("секунду", "секунды", "секунд")
    val newMessages = PluralForms("новое сообщение", "новых сообщения", "новых сообщений")
    val messages = PluralForms("сообщение", "сообщения", "сообщений")
    val members = PluralForms("участник", "участника", "участников")
    val seconds = PluralForms("секунда", "секунды", "секунд")

    /** Степень родства для дерева: 0 «Никому», ≥99 «Всё дерево», k=1 «1 колено», k<5 «k колена», иначе «k колен». */
    fun kolenLabel(k: Int): String = when {
        k == 0 -> "Никому"
        k >= 99 -> "Всё дерево"
        k == 1 -> "1 колено"
        k < 5 -> "$k колена"
        else -> "$k колен"
    }
}
