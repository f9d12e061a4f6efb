/*
 * Lists the audio route choices, each with a stored key and a Russian display title.
 */
package ru.garsario.garsario.core.storage

enum class AudioRoutePref(val key: String, val title: String) {
    Auto("auto", "Как обычно"),
    Receiver("receiver", "Разговорный динамик"),
    Speaker("speaker", "Громкая связь"),
    Bluetooth("bluetooth", "Bluetooth-гарнитура");

    companion object {
        /**
         * Returns null for a null or unknown key.
         */
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key }
    }
}
