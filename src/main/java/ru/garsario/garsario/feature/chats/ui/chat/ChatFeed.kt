package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant
import java.time.ZoneId
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatReadState
import ru.garsario.garsario.feature.chats.data.SendStatus

/**
 * The pure logic of the message feed: turns `[newestFirst, readState, selection, opts]` into
 * the flat `List<ChatRow>` the feed is rendered from, plus the selection and position helpers around it.
 */
object ChatFeed {

    /** Extra vertical room above a timeline row. Wide at series breaks, tight within a series. */
    const val GAP_BETWEEN_SERIES_DP = 8
    const val GAP_IN_SERIES_DP = 2

    /** Type a call event travels as. Calls can be deleted by anyone. */
    const val TYPE_CALL = "call"

    /** A message's delivery glyph. */
    fun deliveryOf(m: ChatMessage, readState: ChatReadState?): Delivery {
        // Local state decides first: a pending message shows Failed or Sending even if read
        // receipts already cover its time.
        if (m.isPending) return if (m.status == SendStatus.Failed) Delivery.Failed else Delivery.Sending
        // Read outranks Delivered. Bounds are inclusive: a message created exactly at readAt is
        // Read, since isAfter is false on equal instants.
        if (readState?.readAt != null && !m.createdAt.isAfter(readState.readAt)) return Delivery.Read
        if (readState?.deliveredAt != null && !m.createdAt.isAfter(readState.deliveredAt)) return Delivery.Delivered
        return Delivery.Sent
    }

    /** The newest message of mine in the thread. */
    fun lastMineId(newestFirst: List<ChatMessage>, myId: String?): String? {
        if (myId == null) return null
        // The list is newest first, so the first match is the newest; without a known user there
        // is none.
        return newestFirst.firstOrNull { it.senderId == myId }?.id
    }

    /** Whether a message can enter the selection — only server-owned messages (not optimistic local ones). */
    fun canSelect(m: ChatMessage): Boolean = !m.isLocal

    /** Whether [m] is deletable: a call — by anyone; otherwise my own or by an admin. */
    fun canDelete(m: ChatMessage, me: UserModel?): Boolean =
        m.type == TYPE_CALL || (me != null && m.senderId == me.id) || (me?.isAdmin == true)

    fun dayKey(at: Instant, zone: ZoneId): Int = HumanDate.dayKey(at, zone)

    /** Whether adjacent [a]/[b] form a series: same non-empty sender, neither is a call, same day. */
    fun sameSeries(a: ChatMessage, b: ChatMessage, zone: ZoneId): Boolean =
        a.senderId.isNotEmpty() && a.senderId == b.senderId &&
            a.type != TYPE_CALL && b.type != TYPE_CALL &&
            dayKey(a.createdAt, zone) == dayKey(b.createdAt, zone)

    /** Gap above a row: tight within a series, airy between two. */
    fun gapAboveDp(row: ChatRow.Message): Int =
        if (row.seriesStart) GAP_BETWEEN_SERIES_DP else GAP_IN_SERIES_DP

    /** Per-day "selected/total" counters of selectable messages — one pass over the loaded range. */
    fun daySelectionStats(messages: List<ChatMessage>, selected: Set<String>, zone: ZoneId): Map<Int, DayTally> {
        val out = HashMap<Int, DayTally>()
        for (m in messages) {
            if (!canSelect(m)) continue
            val day = dayKey(m.createdAt, zone)
            val picked = if (selected.contains(m.id)) 1 else 0
            val prev = out[day]
            // E.g. three selectable messages on one day with one selected give DayTally(3, 1);
            // local messages are not counted.
            out[day] = if (prev == null) DayTally(1, picked) else DayTally(prev.total + 1, prev.picked + picked)
        }
        return out
    }

    /** The group-check state of [tally] — tri-state of the date separator's checkbox. */
    fun checkOf(tally: DayTally?): DayCheck = when {
        // A missing tally means the day has no selectable messages, shown unchecked; 3 of 3 picked
        // is All, 1 of 3 is Some.
        tally == null || tally.picked == 0 -> DayCheck.None
        tally.picked == tally.total -> DayCheck.All
        else -> DayCheck.Some
    }

    /** The timestamp of the oldest loaded server (non-local) message, or null. */
    fun oldestServerAt(newestFirst: List<ChatMessage>): Instant? =
        newestFirst.lastOrNull { !it.isLocal }?.createdAt

    /** Whether [day] is the day of the oldest loaded server message while the history is [partial]. */
    fun dayPartlyLoaded(day: Int, partial: Boolean, newestFirst: List<ChatMessage>, zone: ZoneId): Boolean =
        partial && oldestServerAt(newestFirst)?.let { dayKey(it, zone) == day } == true

    /** A day's loaded, selectable messages, newest first — the select-all-day set. */
    fun daySelectable(newestFirst: List<ChatMessage>, day: Int, zone: ZoneId): List<ChatMessage> =
        newestFirst.filter { canSelect(it) && dayKey(it.createdAt, zone) == day }

    // ─── Selection (pure: toggle / day / prune) ───────────────────────────

    fun toggle(selected: Set<String>, m: ChatMessage): Set<String> {
        if (!canSelect(m)) return selected
        return if (selected.contains(m.id)) selected - m.id else selected + m.id
    }

    fun setDay(selected: Set<String>, newestFirst: List<ChatMessage>, day: Int, select: Boolean, zone: ZoneId): Set<String> {
        val ids = daySelectable(newestFirst, day, zone).map { it.id }
        // Adding ids already selected or removing unselected ones changes nothing, so repeating
        // the call is harmless.
        return if (select) selected + ids else selected - ids.toSet()
    }

    /**
     * [newestFirst] is the loaded page of the opened chat. Drops selected ids that are no longer loaded;
     * returns [selected] itself when nothing was dropped.
     */
    fun prune(selected: Set<String>, newestFirst: List<ChatMessage>): Set<String> {
        // Returning the same instance when nothing changed lets callers detect "no change" by
        // identity.
        if (selected.isEmpty()) return selected
        val loaded = newestFirst.mapTo(HashSet()) { it.id }
        val kept = selected.filterTo(HashSet()) { it in loaded }
        return if (kept.size == selected.size) selected else kept
    }

    /**
     * The selected messages from the loaded page, in **chronological** order — oldest → newest.
     * A reversed view of the newest-first filter.
     */
    fun selectedChronological(newestFirst: List<ChatMessage>, selected: Set<String>): List<ChatMessage> =
        newestFirst.filter { it.id in selected }.asReversed()

    // ─── Rows (message groups) ────────────────────────────────────────────

    /** Flattens the messages into a row list, with a day separator after the oldest message of each day and an optional loader at the end. */
    fun buildRows(
        newestFirst: List<ChatMessage>,
        meId: String?,
        readState: ChatReadState?,
        selected: Set<String>,
        partialTop: Boolean,
        loadingOlder: Boolean,
        now: Instant,
        zone: ZoneId,
    ): List<ChatRow> {
        // Headroom for separators and the loader; the list may still grow past it.
        val rows = ArrayList<ChatRow>(newestFirst.size + 16)
        val selecting = selected.isNotEmpty()
        // Counting only happens while selecting; otherwise every separator gets checkOf(null),
        // which is None.
        val tallies = if (selecting) daySelectionStats(newestFirst, selected, zone) else emptyMap()
        val lastMine = lastMineId(newestFirst, meId)
        val oldestAt = oldestServerAt(newestFirst)
        val oldestDay = oldestAt?.let { dayKey(it, zone) }
        val dayCount = HashMap<Int, Int>()
        for (i in newestFirst.indices) {
            val m = newestFirst[i]
            val day = dayKey(m.createdAt, zone)
            val mine = meId != null && m.senderId == meId
            // The delivery glyph only for mine: for a stranger's message a checkmark is meaningless.
            val delivery = if (mine) deliveryOf(m, readState) else null
            val selectable = canSelect(m)
            // In newest-first order i + 1 is the older neighbour and i - 1 the newer one; the list
            // edges count as series breaks.
            val nextSame = newestFirst.getOrNull(i + 1)?.let { sameSeries(m, it, zone) } ?: false
            val prevSame = newestFirst.getOrNull(i - 1)?.let { sameSeries(m, it, zone) } ?: false
            rows += ChatRow.Message(
                message = m,
                mine = mine,
                delivery = delivery,
                withWord = mine && m.id == lastMine,
                dayKey = day,
                selectable = selectable,
                picked = selectable && m.id in selected,
                seriesEnd = !nextSame,
                seriesStart = !prevSame,
            )
            // Day separator — after the oldest message of this day; carries how many separators of this day came before.
            if (newestFirst.getOrNull(i + 1)?.let { dayKey(it.createdAt, zone) } != day) {
                // A day seen again after another day gets a second separator; count is 0 for the
                // first.
                val count = dayCount[day] ?: 0
                dayCount[day] = count + 1
                rows += ChatRow.Day(
                    dayKey = day,
                    at = m.createdAt,
                    label = HumanDate.daySeparatorLabel(m.createdAt, now, zone),
                    check = checkOf(tallies[day]),
                    partlyLoaded = selecting && partialTop && oldestDay == day,
                    occurrence = count,
                )
            }
        }
        // The loader goes last, after the oldest message's separator.
        if (loadingOlder) rows += ChatRow.Loader
        return rows
    }

    // ─── Positions (row ↔ message) ────────────────────────────────────────

    /** The flat-list index of a message row by id (or -1). */
    fun indexOfMessage(rows: List<ChatRow>, messageId: String): Int =
        rows.indexOfFirst { it is ChatRow.Message && it.message.id == messageId }

    /**
     * The sticky date header for the message row at [topmostIndex]: the first day separator of the same day
     * after it in the list. Returns null if that row is not a message or no such separator follows.
     */
    fun stickyDayFor(rows: List<ChatRow>, topmostIndex: Int): ChatRow.Day? {
        // Only a message row has a day; a separator or the loader at the index yields null.
        val dayKey = (rows.getOrNull(topmostIndex) as? ChatRow.Message)?.dayKey ?: return null
        // A day's separator follows its messages in the list, so the search runs forward only.
        for (j in topmostIndex + 1 until rows.size) {
            val r = rows[j]
            if (r is ChatRow.Day && r.dayKey == dayKey) return r
        }
        return null
    }
}
