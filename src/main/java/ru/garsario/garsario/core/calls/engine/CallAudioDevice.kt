/*
 * Wraps one output route snapshot and derives type checks and a display title from its type
 * string.
 */
package ru.garsario.garsario.core.calls.engine

/** One output route snapshot offered by the platform audio stack. */
data class CallAudioDevice(
    val id: String,
    val name: String,
    val type: String,
    val selected: Boolean,
) {
    val isReceiver: Boolean
        get() = type == "receiver"

    val isSpeaker: Boolean
        get() = type == "speaker"

    val isWired: Boolean
        get() = type == "wired"

    val isBluetooth: Boolean
        get() = type == "bluetooth"

    /**
     * Any type other than speaker, receiver or wired, Bluetooth included, shows the trimmed name,
     * falling back to a fixed Bluetooth label when that name is blank.
     */
    val title: String
        get() = when (type) {
            "speaker" -> "Громкая связь"
            "receiver" -> "В ухо"
            "wired" -> "Наушники"
            else -> name.trim().ifEmpty { "Bluetooth-гарнитура" }
        }
}
