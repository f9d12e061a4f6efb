package ru.garsario.garsario.core.api

/**
 * Enforcement-signal classifier. Pure: `(status, body) → SessionEnd?`.
 *
 * Decides whether an authorized 401/403 is an account enforcement end by matching the
 * normalized server message: a 403 containing the ban phrase means blocked, a 401 equal to
 * the delete phrase means deleted.
 */
object AccountBlockRules {
    fun classify(status: Int, body: String?): SessionEnd? {
        if (status != 401 && status != 403) return null
        val message = body?.let(ApiErrors::serverMessage).orEmpty()
        val norm = normalized(message)
        // A missing, unparseable or blank message never classifies, whatever the status.
        if (norm.isEmpty()) return null
        // The ban check is a substring match, but the delete check needs the whole message, so
        // "Аккаунт удалён!" matches and "Аккаунт удалён навсегда" does not.
        return if (status == 403 && norm.contains(normalized("заблокирован за нарушение"))) {
            SessionEnd.Banned
        } else if (status == 401 && norm == normalized(DELETED_MESSAGE)) {
            SessionEnd.Deleted
        } else {
            null
        }
    }

    /** Lowercase, ё→е, newlines → spaces, trimmed, trailing '.'/'!' dropped. */
    internal fun normalized(s: String): String {
        var t = s.lowercase().replace('ё', 'е').replace('\n', ' ').trim()
        // The loop drops repeated marks such as "!!." and the second trim removes the space left
        // in "текст !".
        while (t.endsWith(".") || t.endsWith("!")) t = t.dropLast(1)
        return t.trim()
    }

    const val BANNED_MESSAGE: String = "Аккаунт заблокирован за нарушение правил"
    const val DELETED_MESSAGE: String = "Аккаунт удалён"
}
