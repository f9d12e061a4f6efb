/*
 * Checks two tree layouts on small hand-built trees. TreeLayout and TreeGeometry handle the formal
 * FamilyTree: node positions, parent-child elbows, dash splitting and pan clamping. KinLayout and
 * TreeViewportMath handle the living tree: card spacing within a generation and the lower bound on
 * zoom. Expected positions are derived from the same TreeMetrics the layout uses, so changing
 * spacing constants moves the expectations with them.
 */
package ru.garsario.garsario.feature.tree.formal.layout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.garsario.garsario.feature.tree.family.KinLayout
import ru.garsario.garsario.feature.tree.family.KinPerson
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.feature.tree.family.TreeTransform
import ru.garsario.garsario.feature.tree.family.TreeViewportMath
import ru.garsario.garsario.feature.tree.formal.data.FamilyTree
import ru.garsario.garsario.feature.tree.formal.data.TreePerson
import ru.garsario.garsario.feature.tree.formal.data.TreeRelation

/** The formal tree's layout and line geometry: what the zoomable tree is drawn from. */
class TreeLayoutTest {
    private fun person(id: String) = TreePerson(id, id, "Орлов")
    /**
     * The relation id is built from both ends, for example "dad>a", so each parent pair gets a
     * distinct id.
     */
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
        // The parent sits at the mean of its children's x. With children at 0 and 200, dad.x would
        // be 100.
        assertEquals((a.x + b.x) / 2, dad.x, 1e-9)
        // The spouse takes the slot right after the last child: one card width plus one horizontal
        // gap further on.
        assertEquals(b.x + m.nodeW + m.hGap, l.nodes.getValue("mom").x, 1e-9)
        // One generation down is one card height plus one vertical gap.
        assertEquals(dad.y + m.nodeH + m.vGap, a.y, 1e-9)
        // The line to a child leaves the parent's bottom edge and turns half-way down.
        val path = TreeGeometry.parentPath(l, "dad", "a")!!
        assertEquals(l.bottom("dad"), path.first())
        assertEquals(l.top("a"), path.last())
        // The elbow's y lies midway between the parent's bottom edge (dad.y + nodeH) and the
        // child's top edge (a.y).
        assertEquals((dad.y + m.nodeH + a.y) / 2, path[1].y, 1e-9)
    }

    @Test
    fun aCycleOfParentsIsStillLaidOutOncePerPerson() {
        // x is y's parent and y is x's. The layout must still finish and place each person exactly
        // once.
        val tree = FamilyTree(listOf(person("x"), person("y")), listOf(parent("x", "y"), parent("y", "x")))
        val l = TreeLayout.compute(tree)
        assertEquals(setOf("x", "y"), l.nodes.keys)
        // The two people must not share the same point.
        assertTrue(l.nodes.getValue("x").x != l.nodes.getValue("y").x || l.nodes.getValue("x").y != l.nodes.getValue("y").y)
    }

    @Test
    fun dashesStopAtTheSegmentEndAndPanClampAcceptsContentSmallerThanTheViewport() {
        val d = TreeGeometry.dashes(Pt(0.0, 0.0), Pt(20.0, 0.0))
        // Along a 20-long segment the expected dashes run 0–7 and 12–19. A third dash would start
        // at 24, past the segment's end.
        assertEquals(listOf(0.0 to 7.0, 12.0 to 19.0), d.map { it.first.x to it.second.x })
        // A zero-length segment yields no dashes.
        assertTrue(TreeGeometry.dashes(Pt(1.0, 1.0), Pt(1.0, 1.0)).isEmpty())
        // Content 100 in a 1000 viewport: bounds are 10 and 1000 - (100 + 10) = 890, taken in either order.
        assertEquals(890f, TreeGeometry.clampAxis(5000f, 1000f, 100f, 10f, 1f))
        // The far negative offset clamps to the smaller bound, 10, as the far positive one clamped
        // to 890.
        assertEquals(10f, TreeGeometry.clampAxis(-5000f, 1000f, 100f, 10f, 1f))
    }

    /** The living tree: a married son with one child stands beside his unmarried brother, their cards apart. */
    @Test
    fun coupleOverOneChildKeepsClearOfTheNextCard() {
        val people = listOf(
            KinPerson("ego", firstName = "Иван", gender = "male", fatherId = "f", motherId = "m", spouseId = "w"),
            KinPerson("w", firstName = "Анна", gender = "female", spouseId = "ego"),
            KinPerson("f", firstName = "Пётр", gender = "male", spouseId = "m"),
            KinPerson("m", firstName = "Ольга", gender = "female", spouseId = "f"),
            KinPerson("c", firstName = "Лев", fatherId = "ego", motherId = "w"),
            KinPerson("b", firstName = "Олег", gender = "male", fatherId = "f", motherId = "m"),
        )
        // LinkedHashMap keeps the people in the order listed, so the layout sees them in that
        // order.
        val l = KinLayout.compute(KinTree(LinkedHashMap(people.associateBy { it.id })))
        val row = l.topLeft.values.filter { it.y == l.topLeft.getValue("ego").y }.map { it.x }.sorted()
        // Ego's row holds three cards: ego, his wife and his brother.
        assertEquals(3, row.size)
        // Adjacent x positions in that row must be at least one card width apart, so no two cards
        // overlap.
        row.zipWithNext().forEach { (a, b) -> assertTrue("$row", b - a >= KinLayout.CARD_W) }
    }

    /** Zooming out of a wide tree on a tall screen stops where the whole padded tree fits across. */
    @Test
    fun zoomOutStopsWhereTheWholeTreeFits() {
        val math = TreeViewportMath(2000.0, 500.0, 100.0, 1000.0, 2000.0)
        val t = math.zoom(TreeTransform(1.0, 0.0, 0.0), 0.1, 500.0, 1000.0)
        // Asked for 0.1, the scale stops at 1000/2200 ≈ 0.4545 instead of shrinking further.
        assertEquals(1000.0 / 2200.0, t.scale, 1e-9)
    }
}
