package ru.garsario.garsario.feature.calls.screen.invite

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import ru.garsario.garsario.core.util.DartCompat

/**
 * Missing key or JSON null gives null; other primitives give their content, so id 42 becomes "42";
 * arrays and objects give their JSON text.
 */
private fun JsonObject.text(key: String): String? {
    val el = this[key] ?: return null
    if (el == JsonNull) return null
    val p = el as? JsonPrimitive ?: return el.toString()
    return p.content
}

/**
 * Unlike text, this accepts only JSON strings, so a numeric avatarUrl yields null.
 */
private fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * JSON пользователя -> InvitePerson; null, если нет id.
 */
fun personOf(j: JsonObject): InvitePerson? {
    val id = j.text("id").orEmpty()
    if (id.isEmpty()) return null
    return InvitePerson(
        id = id,
        firstName = j.text("firstName"),
        lastName = j.text("lastName"),
        middleName = j.text("middleName"),
        maidenName = j.text("maidenName"),
        login = j.text("login"),
        avatarUrl = j.string("avatarUrl"),
    )
}

/**
 * Недавние из истории звонков: id собеседника (peerId), иначе звонившего
 * (callerId); без себя и без повторов, порядок сохраняется.
 */
fun recentFromHistory(items: List<JsonObject>, myId: String?): List<InvitePerson> {
    val seen = HashSet<String>()
    val out = ArrayList<InvitePerson>()
    for (c in items) {
        val peerId = c.string("peerId")
        val hasPeer = !peerId.isNullOrEmpty()
        // An empty peerId counts as absent and falls back to callerId.
        val id = if (hasPeer) peerId ?: "" else c.string("callerId") ?: ""
        if (id.isEmpty()) continue
        if (id == myId) continue
        // The first occurrence wins, so history order is kept.
        if (!seen.add(id)) continue
        var name = DartCompat.trim(c.string("callerName") ?: "")
        // With a peer, chatTitle replaces the trimmed callerName when present.
        if (hasPeer) name = c.string("chatTitle") ?: name
        val avatar = c.string(if (hasPeer) "chatAvatarUrl" else "callerAvatarUrl")
        out.add(InvitePerson(id, name, "", login = "", avatarUrl = avatar))
    }
    return out
}

/**
 * Недавние заменяются данными из общего списка, если человек там есть.
 */
fun mergeRecent(recent: List<InvitePerson>, all: List<InvitePerson>): List<InvitePerson> {
    val byId = all.associateBy { it.id }
    // Recent order is kept; people missing from all stay as built from history.
    return recent.map { byId[it.id] ?: it }
}

/**
 * Все пользователи, кроме себя, без повторов по id.
 */
fun everyoneExcept(all: List<InvitePerson>, myId: String?): List<InvitePerson> =
    all.filter { it.id != myId }.distinctBy { it.id }

/**
 * Секции «Недавние» и «Все» по поиску; из «Все» убраны те, кто уже в недавних,
 * «Все» отсортированы по имени.
 */
fun inviteSections(
    all: List<InvitePerson>,
    recent: List<InvitePerson>,
    query: String,
): InviteSections {
    val q = DartCompat.trim(query).lowercase()
    val recentF = if (q.isEmpty()) recent else recent.filter { it.matches(q) }
    val recentIds = recentF.mapTo(HashSet()) { it.id }
    val allF = all
        .filterNot { it.id in recentIds }
        .filter { q.isEmpty() || it.matches(q) }
        .sortedBy { it.name.lowercase() }
    return InviteSections(recentF, allF)
}
