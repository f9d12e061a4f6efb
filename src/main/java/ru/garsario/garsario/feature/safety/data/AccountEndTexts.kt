/*
 * Holds the Russian strings for account-deleted and account-banned notices, and builds the ban
 * text from an optional server message.
 */
package ru.garsario.garsario.feature.safety.data

object AccountEndTexts {
    const val ACCOUNT_DELETED = "Аккаунт удалён"

    const val BANNED_TITLE = "Аккаунт заблокирован"
    private const val BANNED_DEFAULT = "Аккаунт заблокирован за нарушение правил."
    private const val BANNED_HINT = "Если вы считаете, что это ошибка, напишите в поддержку."

    /**
     * A null or blank message falls back to the default text. A period is added unless the message
     * ends in "." or "!", so "спам" becomes "спам." followed by the support hint.
     */
    fun bannedText(serverMessage: String?): String {
        val message = serverMessage?.trim().orEmpty().ifEmpty { BANNED_DEFAULT }
        val withDot = if (message.endsWith(".") || message.endsWith("!")) message else "$message."
        return "$withDot $BANNED_HINT"
    }

    const val RULES = "Правила HEON"
    const val SUPPORT = "Поддержка"
    const val EXIT = "Выйти"
}
