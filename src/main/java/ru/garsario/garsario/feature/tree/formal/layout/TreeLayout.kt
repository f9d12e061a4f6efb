package ru.garsario.garsario.feature.tree.formal.layout

import ru.garsario.garsario.feature.tree.formal.data.FamilyTree
import ru.garsario.garsario.feature.tree.formal.data.TreePerson
import ru.garsario.garsario.feature.tree.formal.data.TreeRelation

/**
 * Раскладка древа — автоматически считается из relations, НЕ вводом пользователя.
 *
 *  - поколения строго по горизонтали, спуск вниз;
 *  - поколение = глубина от предков;
 *  - X считается проходом вперёд — родитель получает центр между первым и последним своим
 *    ребёнком; супруги занимают следующие свободные слоты.
 *
 * Единицы — canvas-точки.
 */
class TreeLayout(
    val nodes: Map<String, NodeBox>,
    val parentEdges: List<TreeRelation>,
    val spouseEdges: List<TreeRelation>,
    val canvasWidth: Double,
    val canvasHeight: Double,
    val metrics: TreeMetrics,
) {
    /** Средняя точка НИЖНЕЙ грани узла (откуда выходит линия к детям). */
    fun bottom(id: String): Pt? = nodes[id]?.let { Pt(it.x + metrics.nodeW / 2, it.y + metrics.nodeH) }

    /** Средняя точка ВЕРХНЕЙ грани узла (куда сходится линия от родителей). */
    fun top(id: String): Pt? = nodes[id]?.let { Pt(it.x + metrics.nodeW / 2, it.y.toDouble()) }

    /** Центр узла (для брачной связи). */
    fun center(id: String): Pt? =
        nodes[id]?.let { Pt(it.x + metrics.nodeW / 2, it.y + metrics.nodeH / 2) }

    companion object {
        fun compute(tree: FamilyTree, metrics: TreeMetrics = TreeMetrics()): TreeLayout {
            val byId = tree.persons.associateBy { it.id }
            val parentEdges = tree.relations.filter { it.type == "parent" }
            val spouseEdges = tree.relations.filter { it.type == "spouse" }

            val childrenOf = HashMap<String, MutableList<String>>()
            val parentsOf = HashMap<String, MutableList<String>>()
            for (e in parentEdges) {
                childrenOf.getOrPut(e.fromId) { mutableListOf() }.add(e.toId)
                parentsOf.getOrPut(e.toId) { mutableListOf() }.add(e.fromId)
            }
            val spouseOf = HashMap<String, MutableList<String>>()
            for (e in spouseEdges) {
                spouseOf.getOrPut(e.fromId) { mutableListOf() }.add(e.toId)
                spouseOf.getOrPut(e.toId) { mutableListOf() }.add(e.fromId)
            }

            // Поколения строго по горизонтали: уровень = глубина от предков.
            // Рекурсия с защитой от цикла.
            val gen = HashMap<String, Int>()
            fun genOf(id: String, stack: MutableSet<String>): Int {
                gen[id]?.let { return it }
                val ps = parentsOf[id]
                // A node reached again on the current path ends the cycle as generation 0.
                if (ps.isNullOrEmpty() || id in stack) { gen[id] = 0; return 0 }
                stack.add(id)
                // A node sits one row below its deepest parent. Parents at generations 0 and 2 put
                // the child at 3.
                val g = ps.maxOf { genOf(it, stack) } + 1
                stack.remove(id)
                gen[id] = g
                return g
            }
            byId.keys.forEach { genOf(it, hashSetOf()) }

            val xs = HashMap<String, Double>()
            val placed = HashSet<String>() // гарантирует «человек занимает место один раз»
            var cursor = 0.0
            val slot = metrics.nodeW + metrics.hGap

            fun placeSubtree(id: String): Double {
                // A node still being placed has no x yet, so it gets the current cursor.
                if (id in placed) return xs[id] ?: cursor
                placed.add(id)
                // Children already placed under another parent do not affect this parent's
                // centring.
                val mine = childrenOf[id].orEmpty().filter { it !in placed }
                val mx = if (mine.isEmpty()) {
                    // A leaf takes the next free slot. With default metrics a slot is 132+28=160.
                    cursor.also { cursor += slot }
                } else {
                    val cs = mine.map { placeSubtree(it) }
                    (cs.first() + cs.last()) / 2.0
                }
                xs[id] = mx
                // Ещё не размещённых супругов ставим в следующие слоты.
                for (s in spouseOf[id].orEmpty()) {
                    if (s !in placed) {
                        placed.add(s)
                        xs[s] = cursor
                        cursor += slot
                    }
                }
                return mx
            }

            // Пакуем от корней (узлов без родителей).
            val roots = byId.keys.filter { parentsOf[it].isNullOrEmpty() }
                .sortedBy { gen[it] ?: 0 }
            roots.forEach { placeSubtree(it) }
            // Nodes not reachable from any root, such as a closed cycle, still get a slot.
            byId.keys.filter { it !in placed }.forEach { placeSubtree(it) } // защитно

            val boxes = LinkedHashMap<String, NodeBox>()
            var maxX = 0.0
            var maxGen = 0.0
            // Only persons get boxes. Relations naming unknown ids make bottom/top/center return
            // null, so their lines are skipped.
            for ((id, p) in byId) {
                val x = metrics.pad + (xs[id] ?: 0.0)
                val g = (gen[id] ?: 0).toDouble()
                val y = metrics.pad + g * (metrics.nodeH + metrics.vGap)
                boxes[id] = NodeBox(p, x, y)
                if (x > maxX) maxX = x
                if (g > maxGen) maxGen = g
            }
            val width = maxX + metrics.nodeW + metrics.pad
            // A trailing vGap is included. With maxGen=2 the height is 120 + 3·166 = 618.
            val height = metrics.pad * 2 + (maxGen + 1) * (metrics.nodeH + metrics.vGap)
            return TreeLayout(boxes, parentEdges, spouseEdges, width, height, metrics)
        }
    }
}
