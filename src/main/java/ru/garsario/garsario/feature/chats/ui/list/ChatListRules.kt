package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Правила классификации и отображения для списка чатов.
 */

fun isChatsTabChat(c: ChatSummary): Boolean = !c.isSystem

const val ADMINS_CHAT_KEY = "admins"
const val SUGGESTIONS_CHAT_KEY = "suggestions"
val SECTION_CHAT_KEYS = setOf("events", "announcements", "voting")

/**
 * Only the three keys in SECTION_CHAT_KEYS count; the admins and suggestions keys are not section
 * chats.
 */
fun isSectionChat(c: ChatSummary): Boolean = c.systemKey in SECTION_CHAT_KEYS

/**
 * Личные чаты для вкладки «Чаты»: не системные, не семейные и не подгруппы семей.
 */
fun isPersonalChat(c: ChatSummary): Boolean =
    isChatsTabChat(c) && c.type != "family" && (c.type != "group" || c.familyId == null)

fun isFamilySubgroup(c: ChatSummary): Boolean =
    c.familyId != null && c.type == "group" && !c.isSystem

fun chatDisplayTitle(c: ChatSummary): String =
    if (c.isSystemAccount) "Система" else c.title.orIfBlank("Чат")

internal fun String?.orIfBlank(fallback: String): String =
    if (this.isNullOrBlank()) fallback else this

/** Разбить заголовок на части имени/фамилии для аватара; пустое имя → null. */
fun avatarNameParts(title: String): Pair<String?, String?> {
    // A blank title splits into one empty part, so first is null. "a b c" gives "a" and "b"; later
    // words are dropped.
    val parts = title.trim().split(Regex("\\s+"))
    val first = parts.firstOrNull()?.takeIf { it.isNotEmpty() }
    val last = parts.getOrNull(1)
    return first to last
}

/** Детерминированный список: закреплённые сначала, иначе в исходном порядке. */
fun orderForList(chats: List<ChatSummary>): List<ChatSummary> =
    if (chats.none { it.pinned }) chats
    else chats.filter { it.pinned } + chats.filterNot { it.pinned }

/** Обычные (не-семейные, не-подгруппы) чаты, для режима списка вкладки «Чаты». */
fun personalChats(chats: List<ChatSummary>): List<ChatSummary> =
    orderForList(chats).filter { isPersonalChat(it) }

/**
 * Непрочитанное подгрупп, сгруппированное по `familyId`, чтобы строка семьи показывала сумму своих подгрупп.
 * Чаты без семьи, системные и не-групповые пропускаются.
 */
fun subgroupUnreadByFamily(chats: List<ChatSummary>): Map<String, Int> =
    buildMap {
        chats.forEach { c ->
            val fid = c.familyId ?: return@forEach
            if (c.isSystem || c.type != "group") return@forEach
            // Adds each subgroup's unread to its family's total; e.g. subgroups with 3 and 4
            // unread give 7.
            this[fid] = (this[fid] ?: 0) + c.unread
        }
    }

/** Ряды «Семьи»: чат `type == family`, unread = собственный unread + сумма по его подгруппам. */
fun familyTabs(chats: List<ChatSummary>): List<FamilyTab> {
    val sub = subgroupUnreadByFamily(chats)
    return orderForList(chats).filter { it.type == "family" }.map {
        // A family with no familyId or no counted subgroups adds 0; e.g. own 2 plus subgroups 7
        // shows 9.
        val s = (it.familyId?.let { fid -> sub[fid] } ?: 0)
        FamilyTab(it, it.unread + s)
    }
}

/** Все подгруппы [familyId] отфильтрованы по [query] (фолд регистра, trimmed). */
fun familySubgroups(chats: List<ChatSummary>, familyId: String, query: String = ""): List<ChatSummary> {
    // A blank query keeps all subgroups; with a non-blank query, a null title never matches.
    val q = query.trim().lowercase()
    return orderForList(chats).filter { it.familyId == familyId && isFamilySubgroup(it) }
        .filter { q.isEmpty() || it.title.orEmpty().lowercase().contains(q) }
}

/** Заголовок подгруппы для отображения. */
fun subgroupTitle(c: ChatSummary): String = c.title.orIfBlank("Подгруппа")

/**
 * Returns null when no chat has the admins key; only the first match is used.
 */
fun adminChat(chats: List<ChatSummary>): ChatSummary? = chats.firstOrNull { it.systemKey == ADMINS_CHAT_KEY }

/** Бейдж «пропущено» клипится на 99+. */
fun missedCallsLabel(n: Int): String = if (n >= 99) "99+" else n.toString()
