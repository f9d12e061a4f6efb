package ru.garsario.garsario.feature.tree.family

/**
 * Ребро родства: родительский узел [parentUnitId] → ребёнок [childId].
 */
data class KinEdge(val parentUnitId: String, val childId: String, val via: String?)
