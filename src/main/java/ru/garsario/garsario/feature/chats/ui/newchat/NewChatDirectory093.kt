/*
 * Implements the contact-picking logic for starting a new chat: matching a query against people,
 * sorting them alphabetically and grouping them under letters, picking frequent partners from chat
 * activity, merging local and remote search results, and turning a server reply into a direct-chat
 * route. The matcher feeds the lookup, and the ordering feeds both the sections and the lookup. No
 * state is shared between calls.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import java.text.Collator
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.db.ChatMineRow
import ru.garsario.garsario.feature.contacts.data.MatchedContact

/** Compose-free логика выбора собеседника для нового чата. */
internal fun MatchedContact.newChatPick093(): UserPick = UserPick(
    id = id, firstName = firstName, lastName = lastName, middleName = middleName,
    maidenName = maidenName, login = login, avatarUrl = avatarUrl,
    localName = localName, contactPhone = phone,
)

internal fun matchesNewChat093(user: UserPick, query: String): Boolean {
    // Folding ё to е here and in normalizeForMatch093 lets "артем" match "Артём".
    val q = query.trim().lowercase().replace('ё', 'е')
    if (q.isEmpty()) return true
    // A leading "@" searches the login alone, so "@iv" matches login "Ivanov".
    if (q.startsWith("@")) return normalizeForMatch093(user.login).contains(q.removePrefix("@"))
    val digits = q.filter { it.isDigit() }
    // Phone mode applies only to digits plus phone punctuation, so "+7 (912)" is reduced to "7912"
    // and searched in the phone's digits. A user with no phone never matches.
    if (digits.isNotEmpty() && q.all { it.isDigit() || it in "+()- ." }) {
        return user.contactPhone?.filter { it.isDigit() }?.contains(digits) == true
    }
    val haystack = listOf(
        user.fullName, user.firstName, user.lastName,
        user.middleName, user.maidenName, user.login,
    ).map { normalizeForMatch093(it) }
    // Each whitespace-separated term must hit some field, not necessarily the same one, so "иван
    // пет" matches "Иван Петров".
    return q.split(Regex("\\s+")).all { term -> haystack.any { it.contains(term) } }
}

private fun normalizeForMatch093(value: String?): String =
    value.orEmpty().lowercase().replace('ё', 'е')

internal fun orderedPeople093(people: List<UserPick>): List<UserPick> {
    // SECONDARY strength ignores case differences but keeps accent differences.
    val collator = Collator.getInstance(Locale.forLanguageTag("ru-RU")).apply {
        strength = Collator.SECONDARY
    }
    return people.distinctBy { it.id }.sortedWith { a, b ->
        val aName = a.fullName.ifBlank { a.login.orEmpty() }
        val bName = b.fullName.ifBlank { b.login.orEmpty() }
        // Equal names fall back to id, so the order is total and repeatable.
        collator.compare(aName, bName).takeIf { it != 0 } ?: a.id.compareTo(b.id)
    }
}

internal fun peopleSections093(people: List<UserPick>): Map<String, List<UserPick>> =
    orderedPeople093(people).groupBy {
        val name = it.fullName.ifBlank { it.login.orEmpty() }.trim()
        val first = name.firstOrNull()
        when {
            // Names that are blank or start with a digit or symbol go under "#", and Ё joins the Е
            // section.
            first == null || !first.isLetter() -> "#"
            first.uppercaseChar() == 'Ё' -> "Е"
            else -> first.uppercaseChar().toString()
        }
    }

internal fun frequentPeople093(
    people: List<UserPick>,
    chats: List<ChatSummary>,
    activity: List<ChatMineRow>,
    ownerId: String,
    limit: Int = 6,
): List<UserPick> {
    val peerByChat = chats.filter { it.isDirect && !it.peerBlocked && !it.isSystemAccount }
        .associate { it.id to it.peerId }
    val peopleById = people.associateBy { it.id }
    // Only rows with own messages count, and chats whose peer is the owner are skipped. Chats
    // outside peerByChat group under null, which mapNotNull then drops.
    return activity.filter { it.mine > 0 && peerByChat[it.chatId] != ownerId }
        .groupBy { peerByChat[it.chatId] }
        .mapNotNull { (peerId, rows) ->
            val person = peerId?.let(peopleById::get) ?: return@mapNotNull null
            Triple(person, rows.sumOf { it.mine }, rows.maxOf { it.lastMineAt ?: 0L })
        }
        .sortedWith(compareByDescending<Triple<UserPick, Int, Long>> { it.second }
            .thenByDescending { it.third }.thenBy { it.first.id })
        .take(limit).map { it.first }
}

internal suspend fun lookupPeople093(
    local: List<UserPick>,
    query: String,
    remote: suspend (String) -> List<UserPick>,
): PeopleLookup093 {
    val localMatches = local.filter { matchesNewChat093(it, query) }
    return try {
        val trimmed = query.trim().removePrefix("@")
        val remoteFound = when {
            // A one-character query stays local, while an empty query still asks the remote side.
            trimmed.isEmpty() || trimmed.length >= 2 -> remote(trimmed)
            else -> emptyList()
        }
        PeopleLookup093(orderedPeople093(localMatches + remoteFound.filter { matchesNewChat093(it, query) }))
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        // On a remote failure the local matches still come back, with the error attached.
        PeopleLookup093(orderedPeople093(localMatches), cause)
    }
}

internal fun directRoute093(response: JsonObject, user: UserPick): ChatRoute {
    // The id must be a non-blank JSON string, so a numeric id is rejected.
    val id = (response["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?.takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("Сервер не вернул личный чат")
    val type = (response["type"] as? JsonPrimitive)?.content
    require(type == "direct") { "Сервер вернул неверный тип личного чата" }
    return ChatRoute(
        chatId = id, title = user.fullName.ifBlank { user.login.orEmpty() },
        peerId = user.id, type = "direct",
        avatarUrl = user.avatarUrl,
    )
}
