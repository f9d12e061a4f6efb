/*
 * Computes a family-tree canvas layout by grouping people into units (a couple or a single
 * person), giving each person a generation through a breadth-first search from ego, and placing
 * units left to right in a post-order walk so each parent unit sits centered over its child units.
 * Unit centers then become per-person card top-left points, shifted so the leftmost card starts at
 * PAD, together with parent-to-child edges, the canvas size and ego's card center. Later, boxes
 * turns topLeft into drawn rectangles for a detail tier, using detailForScale and compactFactor to
 * pull cards toward ego at tier 3.
 */
package ru.garsario.garsario.feature.tree.family

/**
 * Раскладка Kin-экрана: единица = пара ИЛИ одиночка; вертикаль ([ROW_STEP]) —
 * от поколения, горизонталь — post-order (родительская единица над
 * серединой своих детей-единиц).
 */
class KinLayout(
    val topLeft: Map<String, KinPoint>,
    val units: List<KinUnit>,
    val unitOf: Map<String, KinUnit>,
    val edges: List<KinEdge>,
    val unitById: Map<String, KinUnit>,
    val canvasWidth: Double,
    val canvasHeight: Double,
    val egoCenter: KinPoint,
) {
    /**
     * Returns one rectangle per person with a card, keyed like topLeft. Each card's center is
     * scaled toward egoCenter by compactFactor, so below tier 3 (factor 1.0) boxes sit exactly on
     * their cards. At factor 0.7, a card 300 right of ego moves to 210 right of it.
     */
    fun boxes(
        detail: Int,
        scale: Double,
    ): Map<String, KinRect> {
        val factor = compactFactor(scale, detail)
        val w = if (detail >= 3) COMPACT_BOX else CARD_W
        val h = if (detail >= 3) COMPACT_BOX else CARD_H
        val out = LinkedHashMap<String, KinRect>()
        for ((id, tl) in topLeft) {
            // Центр карточки, подтянутый к центру ego с коэффициентом factor.
            val cx0 = tl.x + CARD_W / 2.0
            val cy0 = tl.y + CARD_H / 2.0
            val bcx = egoCenter.x + (cx0 - egoCenter.x) * factor
            val bcy = egoCenter.y + (cy0 - egoCenter.y) * factor
            out[id] = KinRect.fromCenter(bcx, bcy, w, h)
        }
        return out
    }

    companion object {
        const val CARD_W = 150.0
        const val CARD_H = 66.0
        const val COUPLE_GAP = 8.0
        const val H_GAP = 26.0
        const val ROW_STEP = 130.0
        const val PAD = 120.0
        const val FRAME_PAD = 7.0

        /**
         * Тир 3: вместо карточки — малый бокс [COMPACT_BOX]×[COMPACT_BOX].
         */
        const val COMPACT_BOX = 46.0
        const val COMPACT_K = 0.4

        /**
         * A couple reserves a fixed width of 322, and a single reserves one card width.
         */
        fun unitWidth(u: KinUnit): Double = if (u.isCouple) 322.0 else CARD_W

        fun compute(tree: KinTree): KinLayout {
            val gen = propagateGenerations(tree)

            val built = buildUnits(tree, gen)
            val units = built.units
            val unitOf = built.unitOf
            val unitById = built.unitById

            // Раскладка: post-order по детям-единицам; листья встают слева
            // направо по курсору.
            val placed = HashSet<String>()
            val order = ArrayList<KinUnit>()
            var cursor = 0.0
            // The unit is marked placed before recursing, so a cycle, or a child unit reachable
            // from two parent units, is placed only once, under the first parent that reaches it.
            fun place(u: KinUnit) {
                if (u.id in placed) return
                placed.add(u.id)
                order.add(u)
                val kids = childUnits(tree, unitOf, u).filter { it.id !in placed }
                // A unit with no unplaced child units is a leaf: it takes the slot at the cursor
                // and advances the cursor by its width plus H_GAP.
                if (kids.isEmpty()) {
                    u.cx = cursor + unitWidth(u) / 2.0
                    cursor += unitWidth(u) + H_GAP
                } else {
                    val start = cursor
                    // order already holds u, so first is the index of u's first descendant; the
                    // shift below moves only descendants, and u is moved separately.
                    val first = order.size
                    for (k in kids) place(k)
                    // Родительская единица — посередине между крайними детьми.
                    val kxs = kids.map { it.cx }
                    u.cx = (kxs.min() + kxs.max()) / 2.0
                    // The unit's own width is reserved: the subtree moves right if the unit
                    // would start before this subtree's first cursor slot.
                    val delta = start - (u.cx - unitWidth(u) / 2.0)
                    // Example: for a couple (width 322) over one single child, the child gets cx
                    // 75 and the cursor becomes 176. The couple's cx of 75 would start at -86, so
                    // delta 86 moves the child and the couple to 161 and the cursor to 262. The
                    // next line then raises the cursor to 348.
                    if (delta > 0) {
                        for (i in first until order.size) order[i].cx += delta
                        u.cx += delta
                        cursor += delta
                    }
                    cursor = maxOf(cursor, u.cx + unitWidth(u) / 2.0 + H_GAP)
                }
            }
            val roots = units.filter { !hasParents(tree, it) }
            for (r in roots) place(r)
            for (u in units) place(u) // оставшиеся (без корня, циклы)

            // topLeft: y от поколения, x от центра единицы; затем сдвиг к PAD.
            val rawTopLeft = LinkedHashMap<String, KinPoint>(units.size * 2)
            // Both bounds start at 0, so generation 0 always lies inside the row range even if
            // every unit's generation is positive or negative.
            var maxGen = 0
            var minGen = 0
            for (u in units) {
                if (u.gen > maxGen) maxGen = u.gen
                if (u.gen < minGen) minGen = u.gen
            }
            var minX = Double.POSITIVE_INFINITY
            var maxX = Double.NEGATIVE_INFINITY
            for (u in units) {
                // A unit whose gen equals maxGen gets y = PAD, and each step below maxGen adds
                // ROW_STEP; for example, maxGen 1 and gen -1 give 120 + 2·130 = 380.
                val yCard = PAD + (maxGen - u.gen) * ROW_STEP
                if (u.isCouple) {
                    val x0 = u.cx - COUPLE_GAP / 2.0 - CARD_W
                    val x1 = u.cx + COUPLE_GAP / 2.0
                    rawTopLeft[u.members[0]] = KinPoint(x0, yCard)
                    rawTopLeft[u.members[1]] = KinPoint(x1, yCard)
                    if (x0 < minX) minX = x0
                    if (x1 + CARD_W > maxX) maxX = x1 + CARD_W
                } else {
                    val x0 = u.cx - CARD_W / 2.0
                    rawTopLeft[u.members[0]] = KinPoint(x0, yCard)
                    if (x0 < minX) minX = x0
                    if (x0 + CARD_W > maxX) maxX = x0 + CARD_W
                }
            }
            // With no units, these default bounds give a canvas width of CARD_W + 2·PAD = 390.
            if (minX == Double.POSITIVE_INFINITY) {
                minX = 0.0
                maxX = CARD_W
            }
            val shift = PAD - minX
            val topLeft = LinkedHashMap<String, KinPoint>(rawTopLeft.size * 2)
            for ((id, tl) in rawTopLeft) topLeft[id] = KinPoint(tl.x + shift, tl.y)

            // Рёбра «родительская единица → ребёнок»; relation — конкретный
            // родитель, если ребёнок не от обоих членов пары.
            val edges: MutableList<KinEdge> = ArrayList()
            for (p in tree.byId.values) {
                // No edge is made for a person whose parents have no unit, for one who has no unit
                // of their own, or for one who sits in their parent unit.
                val pu = parentUnitOf(unitOf, p) ?: continue
                val cu = unitOf[p.id]
                if (cu == null || cu === pu) continue
                val f = p.fatherId
                val m = p.motherId
                // relation is null when both parents are members of the couple; otherwise it is
                // whichever recorded parent belongs to the unit, checking the father first.
                val relation: String? = if (pu.isCouple && f != null && m != null &&
                    f in pu.members && m in pu.members
                ) {
                    null
                } else if (f != null && f in pu.members) {
                    f
                } else if (m != null && m in pu.members) {
                    m
                } else {
                    null
                }
                edges.add(KinEdge(pu.id, p.id, relation))
            }

            val egoTl = topLeft[tree.egoId]
            // When ego has no card, the origin serves as the compaction center.
            val egoCenter = egoTl?.let { KinPoint(it.x + CARD_W / 2.0, it.y + CARD_H / 2.0) }
                ?: KinPoint(0.0, 0.0)

            // Width spans the card bounds plus PAD on both sides; for height, generations -1 to 1
            // give 120 + 3·130 + 120 = 630.
            return KinLayout(
                topLeft = topLeft,
                units = units,
                unitOf = unitOf,
                edges = edges,
                unitById = unitById,
                canvasWidth = maxX - minX + 2 * PAD,
                canvasHeight = PAD + (maxGen - minGen + 1) * ROW_STEP + PAD,
                egoCenter = egoCenter,
            )
        }

        // Поколения: BFS от ego по связям родитель/ребёнок/супруг.
        private fun propagateGenerations(tree: KinTree): HashMap<String, Int> {
            val gen = HashMap<String, Int>(tree.byId.size * 2)
            gen[tree.egoId] = 0
            val q = ArrayDeque<String>()
            q.addLast(tree.egoId)
            fun visit(id: String?, g: Int) {
                // Ссылка на отсутствующего человека — пропускается.
                if (id == null || id !in tree.byId || id in gen) return
                // The first visit fixes a person's generation, so the shortest relation path from
                // ego wins and later paths cannot overwrite it.
                gen[id] = g
                q.addLast(id)
            }
            while (q.isNotEmpty()) {
                val id = q.removeFirst()
                val p = tree.get(id) ?: continue
                val g = gen.getValue(id)
                visit(p.fatherId, g - 1) // родители — выше
                visit(p.motherId, g - 1)
                for (c in tree.childrenOf(id)) visit(c.id, g + 1) // дети — ниже
                visit(p.spouseId, g) // муж/жена — тот же ряд
            }
            for (id in tree.byId.keys) gen.putIfAbsent(id, 0) // несвязанные — поколение 0
            return gen
        }

        private class KinUnitsBuilt(
            val units: List<KinUnit>,
            val unitOf: Map<String, KinUnit>,
            val unitById: Map<String, KinUnit>,
        )

        /**
         * Each person lands in at most one unit: a couple is skipped if either partner is already
         * taken, and the couple's gen comes from its first partner only. Unit ids run u0, u1, … in
         * creation order, couples first.
         */
        private fun buildUnits(tree: KinTree, gen: HashMap<String, Int>): KinUnitsBuilt {
            // Единицы: сначала пары, потом одиночки (кроме скрытых со-родителей).
            val coParents = tree.hiddenCoParents()
            val units = ArrayList<KinUnit>()
            val unitOf = LinkedHashMap<String, KinUnit>()
            val unitById = LinkedHashMap<String, KinUnit>()
            var ui = 0
            fun idStr(i: Int) = "u$i"
            for (pair in tree.couples()) {
                val a = pair.first
                val b = pair.second
                if (unitOf.containsKey(a) || unitOf.containsKey(b)) continue
                val u = KinUnit(idStr(ui++), listOf(a, b), gen[a] ?: 0)
                units.add(u)
                unitById[u.id] = u
                unitOf[a] = u
                unitOf[b] = u
            }
            for (id in tree.byId.keys) {
                if (unitOf.containsKey(id)) continue
                // Hidden co-parents are excluded only here, so one who belongs to a couple still
                // gets that couple's unit.
                if (id in coParents) continue
                val u = KinUnit(idStr(ui++), listOf(id), gen[id] ?: 0)
                units.add(u)
                unitById[u.id] = u
                unitOf[id] = u
            }
            return KinUnitsBuilt(units, unitOf, unitById)
        }

        /**
         * Prefers a couple unit holding both parents, checked from the father's side and then the
         * mother's. Otherwise it falls back to the father's unit, then the mother's, or null when
         * neither parent has a unit.
         */
        private fun parentUnitOf(unitOf: Map<String, KinUnit>, p: KinPerson): KinUnit? {
            val f = p.fatherId
            val m = p.motherId
            val fu = if (f != null) unitOf[f] else null
            val mu = if (m != null) unitOf[m] else null
            if (fu != null && fu.isCouple && m != null && m in fu.members) return fu
            if (mu != null && mu.isCouple && f != null && f in mu.members) return mu
            if (fu != null) return fu
            if (mu != null) return mu
            return null
        }

        /**
         * Дочерние единицы: единицы людей, чья родительская единица — [u],
         * в порядке byId.
         */
        private fun childUnits(
            tree: KinTree,
            unitOf: Map<String, KinUnit>,
            u: KinUnit,
        ): List<KinUnit> {
            // The linked set keeps byId order and lists a child unit once even when several of its
            // members have u as their parent unit.
            val acc = LinkedHashSet<KinUnit>()
            for (p in tree.byId.values) {
                if (parentUnitOf(unitOf, p) !== u) continue
                val cu = unitOf[p.id]
                if (cu != null && cu !== u) acc.add(cu)
            }
            return acc.toList()
        }

        private fun hasParents(tree: KinTree, u: KinUnit): Boolean = u.members.any {
            val p = tree.get(it)
            // Returns true if any member has a recorded father or mother, even one missing from
            // the tree.
            p != null && (p.fatherId != null || p.motherId != null)
        }

        /**
         * Stroke width is inversely proportional to scale and clamped to 2..16: scale 1 gives 3.5,
         * scale 0.1 gives 16 and scale 2 gives 2, while a non-positive scale counts as 1.
         */
        fun nonScalingWidth(scale: Double): Double =
            (3.5 / (if (scale <= 0.0) 1.0 else scale)).coerceIn(2.0, 16.0)

        /** Тир детализации по масштабу. */
        fun detailForScale(s: Double): Int = when {
            // Example: scale 0.6 falls to tier 2.
            s >= 0.95 -> 0
            s >= 0.7 -> 1
            s >= 0.5 -> 2
            else -> 3
        }

        // Сжатие к ego на тире 3: от 1.0 при масштабе 0.5 линейно до 0.4
        // при масштабе 0.3 и меньше.
        fun compactFactor(scale: Double, detail: Int): Double {
            if (detail < 3) return 1.0
            // Example: scale 0.4 gives (0.1 / 0.2) = 0.5, so 1 − 0.3 = 0.7; any scale above 0.5
            // clamps to 1.0 even when detail is 3.
            return 1.0 - ((0.5 - scale) / 0.2).coerceIn(0.0, 1.0) * 0.6
        }
    }
}
