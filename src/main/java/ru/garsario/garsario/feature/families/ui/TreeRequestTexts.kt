/*
 * Turns a raw tree-change request into display text: a label for its kind, a one-line summary and
 * an author line. summary branches on the kind and reads payload fields through the private text
 * extension. For kinds that carry ids, it looks the people or relation up in the optional
 * FamilyTree and formats names through fio and relationText. A missing tree, an id that is not
 * found or an unknown kind gives an empty summary rather than an error.
 */
package ru.garsario.garsario.feature.families.ui

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.util.Names
import ru.garsario.garsario.feature.tree.formal.data.FamilyTree
import ru.garsario.garsario.feature.tree.formal.data.TreePerson

/**
 * Подписи запросов на изменение дерева — чистая логика. JSON запроса приходит
 * сырым и читается здесь по ключам.
 */
object TreeRequestTexts {

    /**
     * Any other string, or null, falls back to the generic label, so every request still gets a
     * caption.
     */
    fun kindLabel(kind: String?): String =
        when (kind) {
            "add_person" -> "Добавление человека"
            "edit_person" -> "Изменение данных"
            "add_relation" -> "Новая связь"
            "delete_person" -> "Удаление человека"
            "delete_relation" -> "Удаление связи"
            "link_user" -> "Привязка к пользователю"
            else -> "Изменение дерева"
        }

    /**
     * Короткая строка «о чём просьба». id участников разрешаются по дереву;
     * не разрешилось (дерева нет или узел не найден) — пустая строка.
     */
    fun summary(
        kind: String?,
        payload: JsonObject,
        tree: FamilyTree? = null,
    ): String =
        when (kind) {
            "add_person", "edit_person" ->
                Names.composeFullName(
                    payload.text("lastName"),
                    payload.text("firstName"),
                    payload.text("middleName"),
                    payload.text("maidenName"),
                )
            "add_relation" ->
                relationText(
                    payload.text("type"),
                    tree?.person(payload.text("fromId")),
                    tree?.person(payload.text("toId")),
                )
            "delete_person", "link_user" ->
                tree?.person(payload.text("personId"))?.let { fio(it) } ?: ""
            "delete_relation" ->
                tree?.relation(payload.text("relationId"))?.let {
                    // Here tree is non-null, because the let runs only after tree?.relation
                    // returned a value. The stored relation's own type and endpoint ids feed
                    // relationText.
                    relationText(it.type, tree.person(it.fromId), tree.person(it.toId))
                } ?: ""
            else -> ""
        }

    /** Строка автора запроса: «от» и имя автора. */
    fun authorLine(authorName: String): String = "от $authorName"

    /**
     * Shared by add_relation, which takes ids from the payload, and delete_relation, which takes
     * them from the stored relation.
     */
    private fun relationText(
        type: String?,
        from: TreePerson?,
        to: TreePerson?,
    ): String {
        // If either endpoint is unresolved (no tree, or the id is not found), the result is an
        // empty string, as the summary contract says.
        if (from == null || to == null) return ""
        // Only "spouse" and "parent" have wording. For "parent" the direction matters: from is the
        // parent and to is the child. Any other type, or null, gives "".
        return when (type) {
            "spouse" -> "${fio(from)} и ${fio(to)} — супруги"
            "parent" -> "${fio(from)} — родитель, ${fio(to)} — ребёнок"
            else -> ""
        }
    }

    /**
     * Uses the same name-field order as the add/edit payload branch, so both kinds of summary
     * render names alike.
     */
    private fun fio(p: TreePerson): String =
        Names.composeFullName(p.lastName, p.firstName, p.middleName, p.maidenName)

    /**
     * A missing key, a nested object or array, or JSON null all give null. Numbers and booleans
     * come back as their literal text, e.g. 5 becomes "5". Without the JsonNull check, null would
     * turn into the string "null".
     */
    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
}
