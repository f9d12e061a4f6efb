package ru.garsario.garsario.feature.share

import ru.garsario.garsario.feature.chats.data.ChatSummary

/** Два слоя списка получателей: «Часто» (≤5 чатов, где ты сам писал
 *  ≥2 сообщений — по числу своих сообщений, затем по времени последнего
 *  своего, затем по последнему сообщению чата) → «Все чаты» (по
 *  последней активности, затем по названию). Дедуп: «Часто»
 *  исключается из «Все чаты». Запрос фильтрует оба слоя по названию. */
object ShareRanking {
    /** Порог попадания в «Часто»: минимум своих сообщений в чате. */
    const val FREQUENT_MIN_MESSAGES = 2

    const val FREQUENT_MAX = 5

    /** Чаты, куда можно отправить: без системных и только для чтения. */
    fun targets(chats: List<ChatSummary>): List<ChatSummary> =
        chats.filter { !it.isSystem && !it.readOnly }

    fun sections(
        chats: List<ChatSummary>,
        activity: Map<String, MyChatActivity>,
        query: String = "",
    ): ShareSections {
        val targets = targets(chats)
        val frequent =
            targets
                .filter { (activity[it.id]?.mine ?: 0) >= FREQUENT_MIN_MESSAGES }
                .sortedWith(
                    compareByDescending<ChatSummary> { activity[it.id]?.mine ?: 0 }
                        .thenByDescending { activity[it.id]?.lastMineAt ?: 0L }
                        .thenByDescending { it.lastAt?.toEpochMilli() ?: 0L },
                )
                .take(FREQUENT_MAX)
        // The set of frequent chat ids keeps each chat in only one section.
        val frequentIds = frequent.mapTo(HashSet()) { it.id }
        // Chats without lastAt sort last here because Long.MIN_VALUE sits below every timestamp,
        // while "Frequent" ranks a missing lastAt as 0L. Ties fall back to the lowercased title.
        val all =
            targets
                .filter { it.id !in frequentIds }
                .sortedWith(
                    compareByDescending<ChatSummary> { it.lastAt?.toEpochMilli() ?: Long.MIN_VALUE }
                        .thenBy { it.title.orEmpty().lowercase() },
                )

        // A blank or whitespace-only query returns both sections unfiltered.
        val q = query.trim().lowercase()
        if (q.isEmpty()) return ShareSections(frequent = frequent, recent = all)
        val matches: (ChatSummary) -> Boolean = {
            it.title.orEmpty().lowercase().contains(q)
        }
        // Ranking and the top-5 cut run before the query, so a search only hides rows and never
        // pulls a sixth chat into "Frequent". A frequent chat that fails the query is hidden in
        // both sections.
        return ShareSections(
            frequent = frequent.filter(matches),
            recent = all.filter(matches),
        )
    }

    /** Цели для системного «Поделиться»: первые [max] из «Все чаты». */
    fun shortcutTargets(
        chats: List<ChatSummary>,
        activity: Map<String, MyChatActivity>,
        max: Int,
    ): List<ChatSummary> = sections(chats, activity).all.take(max)
}
