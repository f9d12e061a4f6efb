package ru.garsario.garsario.feature.tree.formal.layout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.garsario.garsario.feature.tree.formal.data.FamilyTree
import ru.garsario.garsario.feature.tree.formal.data.TreePerson
import ru.garsario.garsario.feature.tree.formal.data.TreeRelation

/** The formal tree's layout and line geometry: what the zoomable tree is drawn from. */
class TreeLayoutTest {
    private fun person(id: String) = TreePerson(id, id, "Орлов")
    private fun parent(from: String, to: String) = TreeRelation("$from>$to", "parent", from, to)

    @Test
    fun parentIsCentredOverItsChildrenAndSpouseTakesTheNextSlot() {
        val tree = FamilyTree(
            listOf("dad", "mom", "a", "b").map(::person),
            listOf(parent("dad", "a"), parent("dad", "b"), TreeRelation("s", "spouse", "dad", "mom")),
        )
        val m = TreeMetrics()
        val l = TreeLayout.compute(tree, m)
        val (dad, a, b) = listOf("dad", "a", "b").map { l.nodes.getValue(it) }
        assertEquals((a.x + b.x) / 2, dad.x, 1e-9)
        assertEquals(b.x + m.nodeW + m.hGap, l.nodes.getValue("mom").x, 1e-9)
        assertEquals(dad.y + m.nodeH + m.vGap, a.y, 1e-9)
        // The line to a child leaves the parent's bottom edge and turns half-way down.
        val path = TreeGeometry.parentPath(l, "dad", "a")!!
        assertEquals(l.bottom("dad"), path.first())
        assertEquals(l.top("a"), path.last())
        assertEquals((dad.y + m.nodeH + a.y) / 2, path[1].y, 1e-9)
    }

    @Test
    fun aCycleOfParentsIsStillLaidOutOncePerPerson() {
        val tree = FamilyTree(listOf(person("x"), person("y")), listOf(parent("x", "y"), parent("y", "x")))
        val l = TreeLayout.compute(tree)
        assertEquals(setOf("x", "y"), l.nodes.keys)
        assertTrue(l.nodes.getValue("x").x != l.nodes.getValue("y").x || l.nodes.getValue("x").y != l.nodes.getValue("y").y)
    }

    @Test
    fun dashesStopAtTheSegmentEndAndPanClampAcceptsContentSmallerThanTheViewport() {
        val d = TreeGeometry.dashes(Pt(0.0, 0.0), Pt(20.0, 0.0))
        assertEquals(listOf(0.0 to 7.0, 12.0 to 19.0), d.map { it.first.x to it.second.x })
        assertTrue(TreeGeometry.dashes(Pt(1.0, 1.0), Pt(1.0, 1.0)).isEmpty())
        // Content 100 in a 1000 viewport: bounds are 10 and 1000 - (100 + 10) = 890, taken in either order.
        assertEquals(890f, TreeGeometry.clampAxis(5000f, 1000f, 100f, 10f, 1f))
        assertEquals(10f, TreeGeometry.clampAxis(-5000f, 1000f, 100f, 10f, 1f))
    }
}
