package ru.garsario.garsario.feature.tree.formal.layout

import ru.garsario.garsario.feature.tree.formal.data.TreePerson

/** Узел с рассчитанной позицией — координаты левого-верхнего угла блока в canvas-точках. */
data class NodeBox(val person: TreePerson, val x: Double, val y: Double)
