/*
 * Holds a family graph of persons keyed by id, where each person points to its parents and spouse
 * by id. Children, siblings, couples and hidden co-parents are derived by scanning the map. Edits
 * go through addRelative, removePerson, changeParent and pruneOrphan, which change persons in
 * place and keep parent and spouse links consistent with the map. Trees are read from and written
 * to a JSON object with egoId and persons keys, and unknown top-level keys ride along in extra.
 * fromUser takes that object from the user settings or, if it is absent, builds a tree from the
 * older relatives array; removePerson and pruneOrphan refuse to remove the ego.
 */
package ru.garsario.garsario.feature.tree.family

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.feature.auth.data.UserModel

/**
 * Агрегат графа. Хранится в [UserModel.settingsObject] под ключом `relativesTree`.
 * Корень — [EGO_ID]. [extra] — неизвестные поля корня для lossless-roundtrip.
 */
class KinTree(
    val byId: LinkedHashMap<String, KinPerson>,
    val egoId: String = EGO_ID,
    val extra: JsonObject = KinPerson.EMPTY,
) {
    /** Собственник дерева. */
    val ego: KinPerson get() = byId.getValue(egoId)

    /**
     * A null id and an id absent from the map both give null, so callers can pass parent or spouse
     * links without checking them.
     */
    fun get(id: String?): KinPerson? = if (id == null) null else byId[id]

    /**
     * Snapshot in insertion order; later edits to the map do not change the returned list.
     */
    val all: List<KinPerson> get() = byId.values.toList()

    /** Глубокая копия. */
    fun copy(): KinTree = KinTree(
        LinkedHashMap<String, KinPerson>().also { m -> byId.forEach { (k, v) -> m[k] = v.copy() } },
        egoId,
        extra,
    )

    /**
     * Linear scan over all persons; each child appears once even if both of its parent links equal
     * id.
     */
    fun childrenOf(id: String): List<KinPerson> =
        byId.values.filter { it.fatherId == id || it.motherId == id }

    fun siblingsOf(id: String): List<KinPerson> {
        // An unknown id yields no siblings rather than failing.
        val p = byId[id] ?: return emptyList()
        // Half-siblings count too: sharing only the father or only the mother is enough, and null
        // links never match each other.
        return byId.values.filter {
            it.id != id &&
                ((p.fatherId != null && it.fatherId == p.fatherId) ||
                    (p.motherId != null && it.motherId == p.motherId))
        }
    }

    /** Взаимные пары: каждый — главный партнёр другого; мужчина идёт первым. */
    fun couples(): LinkedHashSet<Pair<String, String>> {
        // Counts shared children per unordered parent pair, keyed with the smaller id first; e.g.
        // father p7 and mother p3 of two children give "p3|p7" -> 2. Pairs where a parent is
        // missing from the map, or where both links hold the same id, are skipped.
        val childrenByPair = LinkedHashMap<String, Int>()
        for (p in byId.values) {
            val f = p.fatherId
            val m = p.motherId
            if (f != null && m != null && f != m && f in byId && m in byId) {
                val key = if (f <= m) "$f|$m" else "$m|$f"
                childrenByPair[key] = (childrenByPair[key] ?: 0) + 1
            }
        }
        val couples = LinkedHashSet<Pair<String, String>>()
        val seenPairs = HashSet<String>()
        // A couple is kept only when the choice is mutual: if p2's primary is p5 but p5's own
        // spouseId is p9, then p2 and p5 are not paired.
        for (id in byId.keys) {
            val partner = primaryOf(childrenByPair, id) ?: continue
            if (partner !in byId || primaryOf(childrenByPair, partner) != id) continue
            var a = id
            var b = partner
            // The second member is moved first only when it is male and the first is not;
            // otherwise map iteration order decides.
            if (byId.getValue(b).gender == "male" && byId.getValue(a).gender != "male") {
                val t = a
                a = b
                b = t
            }
            // Order-independent key, so a couple reached from both of its members is added once.
            val key = if (a <= b) "$a|$b" else "$b|$a"
            if (seenPairs.add(key)) couples.add(a to b)
        }
        return couples
    }

    /**
     * Главный партнёр [id]: явный [KinPerson.spouseId], иначе со-родитель с наибольшим
     * числом общих детей, чей собственный `spouseId` не указывает на другого;
     * при равенстве — лексикографический минимум.
     */
    private fun primaryOf(childrenByPair: Map<String, Int>, id: String): String? {
        // An explicit spouse wins outright, but only if that spouse exists in the map; a dangling
        // spouseId falls through to the child-count search.
        val me = get(id) ?: return null
        get(me.spouseId)?.let { return it.id }
        var bestId: String? = null
        var bestN = 0
        // Ties go to the smaller id by string comparison, so with counts p2:2 and p10:2 the result
        // is p10, because "p10" < "p2".
        for ((key, n) in childrenByPair) {
            val parts = key.split('|')
            val partner = when (id) {
                parts[0] -> parts[1]
                parts[1] -> parts[0]
                else -> null
            } ?: continue
            val pp = get(partner)
            // Skips co-parents whose own spouseId points to someone else.
            if (pp?.spouseId != null && pp.spouseId != id) continue
            if (n > bestN || (n == bestN && (bestId == null || partner < bestId!!))) {
                bestN = n
                bestId = partner
            }
        }
        return bestId
    }

    /**
     * Персоны без супруга, вне пар и без родителей, у всех детей которых есть
     * второй родитель в дереве.
     */
    fun hiddenCoParents(): Set<String> {
        // Members of any mutual couple are excluded before the scan below.
        val inCouple = HashSet<String>()
        for ((a, b) in couples()) {
            inCouple.add(a)
            inCouple.add(b)
        }
        val hidden = LinkedHashSet<String>()
        // A person qualifies only if, besides having no spouse, no couple and no parents, every
        // one of their children has another parent present in the tree; e.g. a father whose two
        // kids both have an existing mother.
        for (p in byId.values) {
            // The ego is never hidden.
            if (p.id == egoId) continue
            if (p.spouseId != null || p.id in inCouple) continue
            if (p.fatherId != null || p.motherId != null) continue
            val kids = childrenOf(p.id)
            if (kids.isEmpty()) continue
            if (kids.all { k ->
                    val other = if (k.fatherId == p.id) k.motherId else k.fatherId
                    other != null && other in byId && other != p.id
                }
            ) {
                hidden.add(p.id)
            }
        }
        return hidden
    }

    /** Следующий свободный `pN` — по максимуму существующих номеров. */
    internal fun nextId(): String {
        // Only keys made of p followed by a number count; ego, px or p-3 leave the maximum at its
        // starting 0, so keys ego, p3 and p10 give p11.
        var maxN = 0L
        for (k in byId.keys) {
            if (!k.startsWith("p")) continue
            val n = k.substring(1).toLongOrNull() ?: continue
            if (n > maxN) maxN = n
        }
        return "p${maxN + 1}"
    }

    /**
     * Каноничное добавление родственника [relation] у [anchorId], возвращает
     * добавленного; null, если якоря нет.
     */
    fun addRelative(anchorId: String, relation: String, data: KinPerson): KinPerson? {
        // The anchor must exist; nothing is created otherwise.
        val anchor = byId[anchorId] ?: return null
        // An explicit male or female gender is kept; otherwise a spouse's gender is derived from
        // the anchor's, and every other relation gets the gender implied by the relation name.
        val gender = if (data.gender == "male" || data.gender == "female") {
            data.gender
        } else if (relation == "spouse") {
            KinRelations.spouseGenderFor(anchor.gender)
        } else {
            KinRelations.genderOf(relation)
        }
        // The id is computed before insertion, so it cannot collide with existing pN keys. Only
        // the listed fields are taken from data; its links are ignored and set below.
        val rel = KinPerson(
            id = nextId(),
            lastName = data.lastName,
            firstName = data.firstName,
            middleName = data.middleName,
            secondName = data.secondName,
            maidenName = data.maidenName,
            gender = gender,
            birthDate = data.birthDate,
            birthYearOnly = data.birthYearOnly,
            matchedUserId = data.matchedUserId,
            avatarUrl = data.avatarUrl,
            visibilityKolen = data.visibilityKolen,
            showBirthYearInTree = data.showBirthYearInTree,
        )
        // A relation that matches no branch still adds the person, just without any link to the
        // anchor.
        when (relation) {
            "father", "adoptedfather" -> {
                // A new father replaces any previous one; the old person stays in the map and is
                // not pruned here.
                anchor.fatherId = rel.id
                anchor.fatherAdopted = relation == "adoptedfather"
            }
            "mother", "adoptedmother" -> {
                anchor.motherId = rel.id
                anchor.motherAdopted = relation == "adoptedmother"
            }
            "brother", "sister" -> {
                // Full siblings copy both parent links, nulls included.
                rel.fatherId = anchor.fatherId
                rel.motherId = anchor.motherId
            }
            "stepbrother", "stepsister" -> {
                // Полу-родной: ровно один общий родитель (отец якоря, иначе мать).
                if (anchor.fatherId != null) rel.fatherId = anchor.fatherId
                else if (anchor.motherId != null) rel.motherId = anchor.motherId
            }
            "spouse" -> {
                anchor.spouseId = rel.id
                rel.spouseId = anchor.id
                // Уже существующие дети якоря становятся общими: новый супруг —
                // их второй родитель.
                for (kid in childrenOf(anchor.id)) {
                    // The other parent slot of each existing child is overwritten with the new
                    // spouse, whatever it held before.
                    if (kid.fatherId == anchor.id) kid.motherId = rel.id
                    else if (kid.motherId == anchor.id) kid.fatherId = rel.id
                }
            }
            "son", "daughter", "adoptedson", "adopteddaughter" -> {
                val adopted = relation.startsWith("adopted")
                // Any anchor not marked female, including one of unknown gender, becomes the
                // father.
                if (anchor.gender == "female") {
                    rel.motherId = anchor.id
                    rel.motherAdopted = adopted
                } else {
                    rel.fatherId = anchor.id
                    rel.fatherAdopted = adopted
                }
                // Супруг якоря становится вторым родителем ребёнка.
                val sid = anchor.spouseId
                // The spouse fills whichever parent slot the anchor left empty; a dangling spouse
                // id is ignored.
                if (sid != null && sid in byId) {
                    if (rel.fatherId == null) rel.fatherId = sid
                    else if (rel.motherId == null) rel.motherId = sid
                }
            }
        }
        // Insertion comes last, so childrenOf in the spouse branch above does not see the new
        // person.
        byId[rel.id] = rel
        return rel
    }

    fun removePerson(id: String) {
        // Calls with the ego id are ignored, which keeps the ego getter valid.
        if (id == egoId) return
        byId.remove(id)
        // Clears every parent and spouse link that pointed at the removed id and resets the
        // adopted flag along with the parent link; children of the removed person stay in the
        // tree.
        for (p in byId.values) {
            if (p.fatherId == id) {
                p.fatherId = null
                p.fatherAdopted = false
            }
            if (p.motherId == id) {
                p.motherId = null
                p.motherAdopted = false
            }
            if (p.spouseId == id) p.spouseId = null
        }
    }

    /**
     * Смена одного родителя: отрывает старого, добавляет нового по [relation]
     * и удаляет старого, если тот остался без связей. Возвращает нового родителя
     * или null.
     */
    fun changeParent(childId: String, father: Boolean, relation: String, data: KinPerson): KinPerson? {
        val child = byId[childId] ?: return null
        // The old id is captured before it is cleared so that it can be pruned once the new parent
        // is linked.
        val oldId = if (father) child.fatherId else child.motherId
        // Clearing first leaves the slot empty even when relation does not write that side, so the
        // old parent is always detached.
        if (father) {
            child.fatherId = null
            child.fatherAdopted = false
        } else {
            child.motherId = null
            child.motherAdopted = false
        }
        val newRel = addRelative(childId, relation, data)
        // Runs after the child stops pointing to the old parent; otherwise childrenOf would still
        // find the child and keep the old parent.
        pruneOrphan(oldId)
        return newRel
    }

    /** Удаляет персону, оставшуюся без связей и без привязки к пользователю. */
    fun pruneOrphan(id: String?) {
        // A null id, the ego and unknown ids are no-ops.
        if (id == null || id == egoId) return
        val o = get(id) ?: return
        // Anyone still linked as spouse, child or parent, or tied to a user through matchedUserId,
        // is kept.
        if (o.spouseId != null || o.fatherId != null || o.motherId != null ||
            o.matchedUserId != null || childrenOf(id).isNotEmpty()
        ) return
        removePerson(id)
    }

    // --- serialization ---

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        // egoId and persons are written before extra, and keys already present are skipped, so
        // stored extras cannot override them.
        map["egoId"] = JsonPrimitive(egoId)
        map["persons"] = JsonArray(byId.values.map { it.toJson() })
        for ((k, v) in extra) if (k !in map) map[k] = v
        return JsonObject(map)
    }

    companion object {
        /**
         * Root id used when the JSON lacks egoId, and always by legacy migration.
         */
        const val EGO_ID = "ego"

        /** Ключ в настройках пользователя, под которым лежит дерево. */
        const val SETTINGS_KEY = "relativesTree"

        /** Legacy-ключ массива родственников до миграции. */
        const val LEGACY_KEY = "relatives"

        fun fromJson(j: JsonObject): KinTree {
            val byId = LinkedHashMap<String, KinPerson>()
            // A missing or non-array persons value gives an empty tree. Non-object entries are
            // skipped, and a later entry with a duplicate id replaces the earlier one.
            for (el in (j["persons"] as? JsonArray) ?: emptyList()) {
                val po = el as? JsonObject ?: continue
                val p = KinPerson.fromJson(po)
                byId[p.id] = p
            }
            val egoId = kinStringOrNull(j, "egoId") ?: EGO_ID
            // Guarantees the ego exists, so the ego getter cannot fail on a tree loaded from
            // incomplete JSON.
            if (egoId !in byId) {
                byId[egoId] = KinPerson(egoId)
            }
            // Every key other than egoId and persons is kept for the round trip through toJson.
            return KinTree(byId, egoId, kinExtras(j, setOf("egoId", "persons")))
        }

        /**
         * Дерево владельца из его настроек: сохранённый граф → [fromJson] с обновлением
         * эго из профиля; иначе миграция legacy-списка.
         */
        fun fromUser(user: UserModel): KinTree {
            val raw = user.settingsObject?.get(SETTINGS_KEY)
            // Anything other than a JSON object under the key, including a missing key, falls back
            // to migration from the legacy array.
            if (raw is JsonObject) {
                val t = fromJson(raw)
                // Profile data overwrites the stored ego fields on every load.
                refreshEgo(t, user)
                return t
            }
            return migrateLegacy(user)
        }

        private fun refreshEgo(tree: KinTree, user: UserModel) {
            val ego = tree.get(tree.egoId) ?: return
            fillFromProfile(ego, user)
        }

        private fun fillFromProfile(ego: KinPerson, user: UserModel) {
            ego.lastName = user.lastName
            ego.firstName = user.firstName
            // Null optional name parts become empty strings; the other profile values are copied
            // as they are.
            ego.middleName = user.middleName ?: ""
            ego.secondName = user.secondName ?: ""
            ego.maidenName = user.maidenName ?: ""
            ego.gender = user.gender
            ego.birthDate = user.birthDate
            ego.birthYearOnly = user.birthYearOnly
            ego.matchedUserId = user.id
            ego.avatarUrl = user.avatarUrl
        }

        /** Строит дерево из legacy-массива `relatives` настроек пользователя. */
        internal fun migrateLegacy(user: UserModel): KinTree {
            val byId = LinkedHashMap<String, KinPerson>()
            val ego = KinPerson(EGO_ID)
            fillFromProfile(ego, user)
            byId[EGO_ID] = ego

            val rawArr = user.settingsObject?.get(LEGACY_KEY) as? JsonArray ?: JsonArray(emptyList())
            var seq = 0
            // Local counter: the first person created is p1, the next p2, and so on, in the order
            // entries and the placeholder are made.
            fun nid() = "p${++seq}"
            fun make(r: JsonObject, relation: String): KinPerson {
                var last = DartCompat.trim(kinString(r, "lastName"))
                var first = DartCompat.trim(kinString(r, "firstName"))
                var middle = DartCompat.trim(kinString(r, "middleName"))
                // The fullName field is used only when both last and first names are blank after
                // trimming.
                if (last.isEmpty() && first.isEmpty()) {
                    val (l, f, m) = parseFullName(kinString(r, "fullName"))
                    last = l
                    first = f
                    middle = m
                }
                return KinPerson(
                    id = nid(),
                    lastName = last,
                    firstName = first,
                    middleName = middle,
                    secondName = DartCompat.trim(kinString(r, "secondName")),
                    maidenName = DartCompat.trim(kinString(r, "maidenName")),
                    gender = KinRelations.genderOf(relation),
                    birthDate = kinStringOrNull(r, "birthDate"),
                    birthYearOnly = kinIsTrue(r, "birthYearOnly"),
                    matchedUserId = kinStringOrNull(r, "matchedUserId"),
                )
            }

            // Grandparent and great-grandparent candidates are collected first and inserted only
            // when attached below; extra ones are dropped, though they still use up ids.
            val heleshok = ArrayList<KinPerson>()
            val dedy = ArrayList<KinPerson>()
            val baby = ArrayList<KinPerson>()
            val pradedy = ArrayList<KinPerson>()
            val pramaty = ArrayList<KinPerson>()
            val allDeti = ArrayList<KinPerson>()
            var spouse: KinPerson? = null
            var father: KinPerson? = null

            for (el in rawArr) {
                val r = el as? JsonObject ?: continue
                // A missing or empty relation becomes other, which matches no branch, so such
                // entries are skipped.
                val relation = kinStringOrNull(r, "relation").let { if (it.isNullOrEmpty()) "other" else it }
                when (relation) {
                    "father" -> {
                        // A second father entry replaces ego.fatherId, while the earlier person
                        // stays in the map.
                        val f = make(r, "father")
                        father = f
                        byId[f.id] = f
                        ego.fatherId = f.id
                    }
                    "mother" -> {
                        val m = make(r, "mother")
                        byId[m.id] = m
                        ego.motherId = m.id
                    }
                    "grandfather" -> dedy.add(make(r, "father"))
                    "grandmother" -> baby.add(make(r, "mother"))
                    "stepbrother", "sister", "stepsister", "brother" -> {
                        val h = make(r, relation)
                        byId[h.id] = h
                        heleshok.add(h)
                    }
                    "son", "daughter", "adoptedson", "adopteddaughter" -> {
                        // Children attach to the ego as in addRelative: to the mother slot when
                        // the ego is female, otherwise to the father slot.
                        val d = make(r, relation)
                        val adopted = relation.startsWith("adopted")
                        if (ego.gender == "female") {
                            d.motherId = ego.id
                            d.motherAdopted = adopted
                        } else {
                            d.fatherId = ego.id
                            d.fatherAdopted = adopted
                        }
                        byId[d.id] = d
                        allDeti.add(d)
                    }
                    "spouse" -> {
                        val s = make(r, "spouse")
                        spouse = s
                        byId[s.id] = s
                    }
                    "greatgrandfather" -> pradedy.add(make(r, "father"))
                    "greatgrandmother" -> pramaty.add(make(r, "mother"))
                }
            }

            // Applied after the whole array is read, so children listed before or after the spouse
            // all get the spouse as second parent.
            if (spouse != null) {
                for (d in allDeti) {
                    if (ego.gender == "female") d.fatherId = spouse.id else d.motherId = spouse.id
                }
                ego.spouseId = spouse.id
                spouse.spouseId = ego.id
                // A spouse without a definite gender gets one derived from the ego's.
                if (spouse.gender != "male" && spouse.gender != "female") {
                    spouse.gender = KinRelations.spouseGenderFor(ego.gender)
                }
            }

            // Берутся только первые дед и бабушка; они становятся родителями отца.
            val dedA = dedy.firstOrNull()
            // Grandparents hang off the father; when no father was listed, a male placeholder is
            // created, inserted and set as the ego's father.
            if (dedy.isNotEmpty() || baby.isNotEmpty()) {
                val parent = father ?: placeholder(nid(), "male")
                if (parent.id !in byId) {
                    byId[parent.id] = parent
                    ego.fatherId = parent.id
                }
                if (dedA != null) {
                    byId[dedA.id] = dedA
                    parent.fatherId = dedA.id
                }
                val babaReal = baby.firstOrNull()
                if (babaReal != null) {
                    byId[babaReal.id] = babaReal
                    parent.motherId = babaReal.id
                }
            }

            // Great-grandparents attach only to the first grandfather; without one they are
            // dropped.
            if (dedA != null && (pradedy.isNotEmpty() || pramaty.isNotEmpty())) {
                val m = pradedy.firstOrNull()
                if (m != null) {
                    byId[m.id] = m
                    dedA.fatherId = m.id
                }
                val f = pramaty.firstOrNull()
                if (f != null) {
                    byId[f.id] = f
                    dedA.motherId = f.id
                }
            }

            // Runs last so that siblings also pick up a placeholder father created above.
            for (h in heleshok) {
                h.fatherId = ego.fatherId
                h.motherId = ego.motherId
            }

            // Migration keeps no extra root fields.
            return KinTree(byId, EGO_ID)
        }

        /**
         * Flagged as placeholder so it can be told apart from a person listed by the user.
         */
        private fun placeholder(id: String, gender: String) =
            KinPerson(id, gender = gender, placeholder = true)

        /** Разбор полного имени в (фамилия, имя, отчество); первый текст в скобках отбрасывается. */
        internal fun parseFullName(fullName: String): Triple<String, String, String> {
            val src = DartCompat.trim(fullName)
            if (src.isEmpty()) return Triple("", "", "")
            // Matches the first parenthesised non-empty text, which is replaced by a space so the
            // words around it stay separated.
            val paren = Regex("\\(([^)]+)\\)").find(src)
            val working = if (paren != null) src.replaceFirst(paren.value, " ") else src
            // E.g. "A (B) C D E" splits into A, C, D, E, giving last A, first C and middle "D E".
            val parts = working.splitWhitespace()
            val last = parts.getOrElse(0) { "" }
            val first = parts.getOrElse(1) { "" }
            val middle = if (parts.size > 2) parts.subList(2, parts.size).joinToString(" ") else ""
            return Triple(last, first, middle)
        }

        private fun String.splitWhitespace(): List<String> {
            val out = ArrayList<String>()
            val sb = StringBuilder()
            for (c in this) {
                // Runs of whitespace produce no empty tokens, and leading or trailing whitespace
                // is dropped.
                if (DartCompat.isWhitespace(c)) {
                    if (sb.isNotEmpty()) out.add(sb.toString())
                    sb.clear()
                } else {
                    sb.append(c)
                }
            }
            if (sb.isNotEmpty()) out.add(sb.toString())
            return out
        }
    }
}
