package ru.garsario.garsario.feature.tree.family

/**
 * Юнит для раскладки: одиночка или пара, которая раскладывается как единое целое.
 */
class KinUnit(val id: String, val members: List<String>, val gen: Int) {
    /**
     * Exactly two members; any other count lays out as a single.
     */
    val isCouple get() = members.size == 2
    /**
     * Starts at 0.0 and stays mutable so layout can set it after construction.
     */
    var cx = 0.0
}
