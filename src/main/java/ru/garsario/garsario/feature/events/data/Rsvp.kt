/*
 * Ties each answer to a stored key and two display labels.
 */
package ru.garsario.garsario.feature.events.data

/** Ответ участника на событие. */
enum class Rsvp(val key: String, val choiceLabel: String, val groupLabel: String) {
    Going("going", "Пойду", "Пойдут"),
    Maybe("maybe", "Возможно", "Возможно"),
    Declined("declined", "Не смогу", "Не смогут");

    companion object {
        /**
         * Returns null when no entry has this key.
         */
        fun fromKey(key: String): Rsvp? = entries.firstOrNull { it.key == key }
    }
}
