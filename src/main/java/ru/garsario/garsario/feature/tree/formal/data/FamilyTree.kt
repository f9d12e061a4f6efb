/*
 * Holds a snapshot of persons and relations parsed from JSON, with lookups by id.
 */
package ru.garsario.garsario.feature.tree.formal.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Слепок формального дерева. */
data class FamilyTree(
    val persons: List<TreePerson>,
    val relations: List<TreeRelation>,
) {
    /**
     * A null id gives null; with duplicate ids, the first match wins.
     */
    fun person(id: String?): TreePerson? = id?.let { pid -> persons.find { it.id == pid } }
    fun relation(id: String?): TreeRelation? = id?.let { rid -> relations.find { it.id == rid } }

    companion object {
        /**
         * Missing or non-array keys give empty lists, and any entry that is not an object or whose
         * parsing throws is silently dropped.
         */
        fun fromJson(j: JsonObject): FamilyTree = FamilyTree(
            persons = (j["persons"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonObject)?.let { o -> runCatching { TreePerson.fromJson(o) }.getOrNull() } },
            relations = (j["relations"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonObject)?.let { o -> runCatching { TreeRelation.fromJson(o) }.getOrNull() } },
        )
    }
}
