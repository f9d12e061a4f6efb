package ru.garsario.garsario.feature.calls.log

/**
 * Строка общего списка звонков: запись и число сгруппированных в ней звонков.
 */
data class CallLogRow098(
    val entry: CallLogEntry,
    val count: Int = 1,
) {
    /**
     * Подпись строки: вид вызова и, если звонков несколько, их число.
     */
    val subtitle: String
      get() {
        // Example: a video row with count 3 reads "Видеовызов HEON (3)", and with count 1 it has
        // no suffix.
        val kind = if (entry.video) "Видеовызов HEON" else "Аудиовызов HEON"
        val suffix = if (count > 1) " ($count)" else ""
        return "$kind$suffix"
      }
}
