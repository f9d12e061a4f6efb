/*
 * Runs an offline gomoku party against a bot, keeping all state in a JSON snapshot string that the
 * caller stores and hands back on each call. A request rebuilds the board by replaying the
 * snapshot's moves, applies at most one human move, and lets the bot reply in the same request
 * unless that move won. It returns both the board view and a new snapshot. Because the bot always
 * answers at once, an active party is always on the human's turn. After close, every request
 * throws.
 */
package ru.garsario.garsario.feature.chats.ui.games

import android.content.Context
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.xionJson

/**
 * Offline game against the bot, on this device. The party is kept in a JSON snapshot the sheet
 * saves; each request applies one action and returns the party in the form the boards read.
 * Gomoku is played here: five in a row on an unbounded board, the bot answering every move.
 */
class LocalGameEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
    /**
     * Volatile so that a close() on one thread is seen by a request running on another.
     */
    @Volatile
    private var closed = false

    /** Applies [action] (null: load or start) to the party in [snapshot]. */
    internal suspend fun request(kind: ChatGameKind, snapshot: String?, action: JsonObject?): LocalGameResult {
        if (closed) throw IllegalStateException("engine closed")
        if (kind != ChatGameKind.Gomoku) throw LocalGameRejected("С ботом пока можно играть только в «${ChatGameKind.Gomoku.label}».")
        // A null snapshot, text that fails to parse, a non-object or a malformed cell all fall
        // back to a fresh empty board rather than an error.
        val state = snapshot?.let { runCatching { Gomoku.read(xionJson.parseToJsonElement(it) as JsonObject) }.getOrNull() } ?: Gomoku()
        if (action != null) {
            if (state.winner != null) throw LocalGameRejected("Партия окончена")
            // Coordinates are read as doubles and truncated, so 3.9 becomes 3; a missing x or y is
            // rejected before the action type is checked.
            val x = action["x"]?.jsonPrimitive?.doubleOrNull?.toInt() ?: throw LocalGameRejected("Неверный ход")
            val y = action["y"]?.jsonPrimitive?.doubleOrNull?.toInt() ?: throw LocalGameRejected("Неверный ход")
            // An absent type counts as a move; any other type is refused.
            if ((action["type"]?.jsonPrimitive?.content ?: "move") != "move") throw LocalGameRejected("Отмена ходов с ботом не предусмотрена")
            state.play(x, y, HUMAN) ?: throw LocalGameRejected("Клетка занята")
            // The bot replies only if the human move did not end the party.
            if (state.winner == null) state.botMove()
        }
        return LocalGameResult(state.party(), state.write().toString())
    }

    fun close() {
        closed = true
    }

    /**
     * The board is a flat list of (x, y, player) triples in move order, so its last entry is the
     * last move, and every lookup scans the whole list. Winner and line are set once a move
     * completes five or more in a row.
     */
    private class Gomoku(
        val cells: MutableList<Triple<Int, Int, Int>> = mutableListOf(),
        var winner: Int? = null,
        var line: List<Pair<Int, Int>> = emptyList(),
    ) {
        private fun at(x: Int, y: Int): Int? = cells.firstOrNull { it.first == x && it.second == y }?.third

        /** Places [player]'s stone; null if the cell is taken. */
        fun play(x: Int, y: Int, player: Int): Unit? {
            if (at(x, y) != null) return null
            cells += Triple(x, y, player)
            lineThrough(x, y, player)?.let { winner = player; line = it }
            return Unit
        }

        /**
         * Counts the player's stones in a straight line through (x, y) along (dx, dy), walking
         * both ways until a cell differs. (x, y) itself is always counted. E.g. stones at (1,0),
         * (2,0) and (4,0), queried at (3,0) horizontally, give 4.
         */
        private fun run(x: Int, y: Int, dx: Int, dy: Int, player: Int): List<Pair<Int, Int>> {
            val line = mutableListOf(x to y)
            for (d in listOf(1, -1)) {
                var k = 1
                while (at(x + d * dx * k, y + d * dy * k) == player) {
                    line += (x + d * dx * k) to (y + d * dy * k)
                    k++
                }
            }
            return line
        }

        /**
         * Six or more also win; the first direction in DIRECTIONS order that reaches five supplies
         * the line.
         */
        private fun lineThrough(x: Int, y: Int, player: Int): List<Pair<Int, Int>>? =
            DIRECTIONS.map { (dx, dy) -> run(x, y, dx, dy, player) }.firstOrNull { it.size >= 5 }
                ?.sortedWith(compareBy({ it.first }, { it.second }))

        /** The bot takes the free cell next to the stones that most lengthens its lines or cuts the player's. */
        fun botMove() {
            // Candidates are the empty cells in the 3×3 blocks around the stones; with no stones
            // the bot falls back to (0, 0).
            val free = cells.flatMap { (x, y, _) -> (-1..1).flatMap { dx -> (-1..1).map { dy -> (x + dx) to (y + dy) } } }
                .distinct().filter { (x, y) -> at(x, y) == null }
            // Own lines weigh 10% more, so making its own five beats blocking the human's: 100030
            // × 11 / 10 = 110033 against 100030. Ties go to the cell with the larger |x| + |y|.
            val best = free.maxWithOrNull(compareBy<Pair<Int, Int>> { (x, y) -> score(x, y, BOT) * 11 / 10 + score(x, y, HUMAN) }
                .thenByDescending { (x, y) -> -(kotlin.math.abs(x) + kotlin.math.abs(y)) }) ?: (0 to 0)
            play(best.first, best.second, BOT)
        }

        /**
         * Each of the four axes adds 10 to the power of its run length, capped at five. An
         * isolated cell scores 40, and extending a run of three to four scores 10000 + 30 = 10030.
         */
        private fun score(x: Int, y: Int, player: Int): Long =
            DIRECTIONS.sumOf { (dx, dy) ->
                cells += Triple(x, y, player)
                val length = run(x, y, dx, dy, player).size
                cells.removeAt(cells.lastIndex)
                pow10(minOf(length, 5))
            }

        /**
         * turnIndex is the human while active, since the bot has already answered.
         */
        fun party(): JsonObject = buildJsonObject {
            put("id", "local-gomoku")
            put("kind", ChatGameKind.Gomoku.wire)
            put("status", if (winner == null) "active" else "finished")
            put("viewerIndex", HUMAN)
            put("turnIndex", if (winner == null) HUMAN else null)
            put("winnerIndex", winner)
            put("finishReason", if (winner == null) null else "completed")
            put("playerIds", buildJsonArray { add(JsonPrimitive("me")); add(JsonPrimitive("bot")) })
            put("players", buildJsonArray {
                add(buildJsonObject { put("id", "me"); put("name", "Вы") })
                add(buildJsonObject { put("id", "bot"); put("name", "Игровой бот") })
            })
            put("board", buildJsonObject {
                put("cells", JsonArray(cells.map { (x, y, p) -> buildJsonObject { put("x", x); put("y", y); put("player", p) } }))
                put("winningLine", JsonArray(line.map { (x, y) -> buildJsonObject { put("x", x); put("y", y) } }))
                put("lastMove", cells.lastOrNull()?.let { (x, y, p) -> buildJsonObject { put("x", x); put("y", y); put("player", p) } } ?: JsonNull)
                put("undoRequest", JsonNull)
                put("undoSupported", false)
            })
        }

        /**
         * Only the moves are stored; read replays them, so winner and line need not be saved.
         */
        fun write(): JsonObject = buildJsonObject {
            put("cells", JsonArray(cells.map { (x, y, p) -> JsonArray(listOf(JsonPrimitive(x), JsonPrimitive(y), JsonPrimitive(p))) }))
        }

        companion object {
            /**
             * Four axes are enough because run walks each one in both senses.
             */
            val DIRECTIONS = listOf(1 to 0, 0 to 1, 1 to 1, 1 to -1)

            fun pow10(n: Int): Long = (1..n).fold(1L) { acc, _ -> acc * 10 }

            /** Replays the stored moves, so the winner and line are found again. */
            fun read(o: JsonObject): Gomoku = Gomoku().also { g ->
                (o["cells"] as? JsonArray).orEmpty().forEach { c ->
                    val a = c as JsonArray
                    // Replay skips duplicate cells, since play refuses them; an entry that is not
                    // three ints throws, and request then starts a fresh board.
                    g.play(a[0].jsonPrimitive.int, a[1].jsonPrimitive.int, a[2].jsonPrimitive.int)
                }
            }
        }
    }

    private companion object {
        /**
         * Player indices; they match the order of playerIds and players in party().
         */
        const val HUMAN = 0
        const val BOT = 1
    }
}

/** One engine step for the sheet: [command]'s action against the saved [snapshot]. */
internal suspend fun localGameResult(
    engine: LocalGameEngine,
    kind: ChatGameKind,
    command: LocalGameCommand,
    snapshot: String?,
): LocalGameResult = engine.request(kind, snapshot, command.action)
