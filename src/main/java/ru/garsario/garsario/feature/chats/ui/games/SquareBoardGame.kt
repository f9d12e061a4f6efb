/*
 * Renders chess and Russian checkers on a shared 8x8 board from the party JSON and turns taps into
 * move commands. Each game parses the board's squares, legal moves and last move, drops invalid
 * data, and keeps its selection in state that resets on each new revision, turn or move
 * permission. SquareBoardFrame then draws squares, highlights and pieces, and reports taps by
 * board square index. Square 0 is a8 and square 63 is h1, and facing mirrors indices for the black
 * viewer in both directions. squareBoardCaption builds the status line that both games show above
 * the board.
 */
package ru.garsario.garsario.feature.chats.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.toPath
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import ru.garsario.garsario.R

private val stepBackLabel: @Composable (RowScope.() -> Unit) = {
  Text("На шаг назад")
}
private val cancelLabel: @Composable (RowScope.() -> Unit) = {
  Text("Отмена")
}
private val promotionDialogTitle: @Composable (() -> Unit) = {
  Text("Превращение пешки")
}

/**
 * BoardSide and LastSquare describe the 64-square board; Promotions lists the allowed promotion
 * codes in dialog order.
 */
private const val BoardSide = 8
private const val Files = "abcdefgh"
private const val LastSquare = 63
private const val Promotions = "qrbn"
private val BoardGold = Color(4294955912)
private val BoardInk = Color(4281474071)
private val MoveMint = Color(4292737480)
private val CheckRed = Color(4294945946)

/**
 * Returns null unless both squares lie in 0..63 and any promotion is exactly one of q, r, b or n.
 */
private fun JsonObject.chessMove(): ChessMove? {
    val from = number("from")?.takeIf { it in 0..LastSquare } ?: return null
    val to = number("to")?.takeIf { it in 0..LastSquare } ?: return null
    val promotion = text("promotion")
    if (promotion != null && (promotion.length != 1 || promotion[0] !in Promotions)) return null
    return ChessMove(from, to, promotion)
}

/**
 * A path needs 2 to 13 squares, each an int in 0..63; one bad element makes the whole path null
 * through the return inside the inline map.
 */
private fun JsonObject.checkerPath(): List<Int>? {
    val path = this["path"] as? JsonArray ?: return null
    if (path.size !in 2..13) return null
    return path.map { element ->
        (element as? JsonPrimitive)?.intOrNull?.takeIf { it in 0..LastSquare } ?: return null
    }
}

// Each square is either JSON null or a two-letter code: side ("w"/"b") followed by one of [codes].
private fun JsonObject.squarePieces(codes: String): List<String?>? {
    val squares = this["squares"] as? JsonArray ?: return null
    // Any count other than 64, or any malformed entry, yields null, and the boards then draw
    // nothing.
    if (squares.size != 64) return null
    return squares.map { element ->
        if (element == JsonNull) {
            null
        } else {
            (element as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?.takeIf { it.length == 2 && it[0] in "wb" && it[1] in codes } ?: return null
        }
    }
}

/**
 * Chess view: legal moves are offered only when the viewer may move. A first tap selects a piece
 * and a second picks its target, while a target reached only by promotions opens a dialog listing
 * the choices present.
 */
@Composable
fun ChessBoard(party: JsonObject, busy: Boolean, onMove: (JsonObject) -> Unit) {
    val board = party.objectAt("board")
    // Keyed on the raw squares element, so parsing reruns only when the squares change; invalid
    // squares end this composable early.
    val pieces = remember(board["squares"]) { board.squarePieces("pnbrqk") } ?: return
    // Viewer indices outside 0..1 count as spectators.
    val viewer = party.number("viewerIndex")?.takeIf { it in 0..1 }
    val turn = party.number("turnIndex")
    val canMove = !busy && party.text("status") == "active" && viewer != null &&
        turn == viewer && board.text("result") == null
    val moves = remember(board["legalMoves"], canMove) {
        // Duplicate legal moves are removed, so a target with one move has exactly one entry;
        // without permission to move the list is empty and nothing is clickable.
        if (canMove) board.objects("legalMoves").mapNotNull { it.chessMove() }.distinct() else emptyList()
    }
    val partyId = party.text("id"); val revision = party.number("revision")
    // The selection resets whenever party, revision, viewer, turn or move permission changes, so
    // it never outlives the position it was made in.
    val selected = remember(partyId, revision, viewer, turn, canMove) { mutableStateOf<Int?>(null) }
    // The promotion target also resets when the selected square changes.
    val promoting = remember(partyId, revision, viewer, turn, canMove, selected.value) { mutableStateOf<Int?>(null) }
    val current = selected.value
    val currentSources = moves.map(ChessMove::from).toSet()
    val options = moves.filter { current != null && it.from == current }
    val byTarget = options.groupBy(ChessMove::to)
    // Promotion choices are the options for the pending target that carry a promotion code.
    val promotions = promoting.value?.let(byTarget::get).orEmpty().filter { move -> move.promotion != null }
    val last = board.objectAt("lastMove").chessMove()
    val inCheck = (board["inCheck"] as? JsonPrimitive)?.booleanOrNull == true
    // With no turn index after a checkmate, the checked side is the loser: winner 0 gives side 1
    // and so the black king.
    val checkSide = turn ?: if (board.text("result") == "checkmate") party.number("winnerIndex")?.let { winner -> 1 - winner } else null
    // Only a position in check marks a king, found by its code wk or bk; if that king is absent,
    // nothing is marked.
    val checkedKing = if (inCheck && checkSide != null && checkSide in 0..1) {
        pieces.indexOf(if (checkSide == 0) "wk" else "bk").takeIf { it >= 0 }
    } else null
    val prompt = if (current == null) "Выберите фигуру" else "Выберите поле для хода"
    val caption = squareBoardCaption(party, board, viewer, busy, prompt)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The check suffix is shown only while the game has no result.
        BoardCaption(if (inCheck && board.text("result") == null) "$caption · Шах" else caption)
        SquareBoardFrame(
            pieces = pieces,
            reversed = viewer == 1,
            checkers = false,
            sources = currentSources,
            destinations = byTarget.keys,
            current = current,
            lastPath = listOfNotNull(last?.from, last?.to),
            checkedKing = checkedKing
        ) { square ->
            val choices = byTarget[square].orEmpty()
            // Order: a promotion target opens the dialog, a single move is sent at once and clears
            // the selection, a tap on the selected piece deselects it, and a tap on another
            // movable piece reselects.
            when {
                choices.any { it.promotion != null } -> promoting.value = square
                choices.size == 1 -> { selected.value = null; onMove(choices.single().command()) }
                square == selected.value -> selected.value = null
                square in currentSources -> selected.value = square
            }
        }
    }
    // The dialog shows only when the pending target yields promotion moves; dismiss and Cancel
    // clear only the target and keep the selected piece.
    if (promotions.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { promoting.value = null },
            confirmButton = { TextButton(onClick = { promoting.value = null }) { Text("Отмена") } },
            title = { Text("Выберите фигуру") },
            text = {
                Column {
                    // Choices follow the q, r, b, n order and skip codes that have no legal move;
                    // a pick clears both states before sending.
                    Promotions.forEach { code ->
                        val move = promotions.firstOrNull { it.promotion == code.toString() } ?: return@forEach
                        TextButton(onClick = { promoting.value = null; selected.value = null; onMove(move.command()) }, modifier = Modifier.fillMaxWidth()) {
                            Text(chessPieceName(code).replaceFirstChar(Char::uppercaseChar))
                        }
                    }
                }
            }
        )
    }
}

/**
 * Checkers view: a move is built square by square as a path that must stay a prefix of some legal
 * path from the chosen piece, and it is sent once it equals a full legal path.
 */
@Composable
fun RussianCheckersBoard(party: JsonObject, busy: Boolean, onMove: (JsonObject) -> Unit) {
    val board = party.objectAt("board")
    val pieces = remember(board["squares"]) { board.squarePieces("mk") } ?: return
    val viewer = party.number("viewerIndex")?.takeIf { it in 0..1 }
    val turn = party.number("turnIndex")
    val canMove = !busy && party.text("status") == "active" && viewer != null &&
        turn == viewer && board.text("result") == null
    val paths = remember(board["legalMoves"], canMove) {
        // Valid legal paths are grouped by their starting square; invalid ones are dropped.
        if (canMove) board.objects("legalMoves").mapNotNull { it.checkerPath() }.groupBy { it.first() } else emptyMap()
    }
    val partyId = party.text("id"); val revision = party.number("revision")
    // The path built so far, reset when the party, revision, viewer, turn or move permission
    // changes.
    val current = remember(partyId, revision, viewer, turn, canMove) { mutableStateOf(emptyList<Int>()) }
    val built = current.value
    // Keeps the paths from the same start that begin with every built square, so no continuation
    // is offered that would leave the legal set.
    val continuations = remember(paths, built) {
        (built.firstOrNull()?.let(paths::get).orEmpty())
            .filter { path -> path.size >= built.size && built.indices.all { path[it] == built[it] } }
    }
    // The next square of each continuation: built [21] with paths [21, 30] and [21, 28, 35] gives
    // destinations 30 and 28.
    val destinations = continuations.mapNotNull { it.getOrNull(built.size) }.toSet()
    // A new piece can be chosen only before the path has a second square, so a capture chain in
    // progress cannot switch pieces.
    val sources = if (built.size <= 1) paths.keys else emptySet()
    val last = remember(board["lastMove"]) { board.objectAt("lastMove").checkerPath().orEmpty() }
    val prompt = when {
        built.isEmpty() -> "Выберите шашку"
        built.size == 1 -> "Выберите поле для хода"
        else -> "Продолжите взятие"
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        BoardCaption(squareBoardCaption(party, board, viewer, busy, prompt))
        SquareBoardFrame(
            pieces = pieces,
            reversed = viewer == 1,
            checkers = true,
            sources = sources,
            destinations = destinations,
            current = built.lastOrNull(),
            lastPath = last,
            selectedPath = built
        ) { square ->
            val previous = current.value
            when {
                square in destinations -> {
                    val extended = previous + square
                    // A destination that completes a legal path sends it at once, even when a
                    // longer path shares this prefix; otherwise the path grows and waits for the
                    // next square.
                    if (continuations.any { it == extended }) {
                        current.value = emptyList()
                        onMove(buildJsonObject { put("type", "move"); put("path", JsonArray(extended.map { JsonPrimitive(it) })) })
                    } else current.value = extended
                }
                // A tap on the last built square removes it, e.g. [21, 30] goes back to [21], and
                // [21] to nothing.
                previous.lastOrNull() == square -> current.value = previous.dropLast(1)
                square in sources -> current.value = listOf(square)
            }
        }
        // Back appears only mid-path and only for the viewer who may move.
        if (canMove && built.size > 1) TextButton(onClick = { current.value = current.value.dropLast(1) }) { Text("Назад") }
    }
}

/**
 * Finished games, meaning status finished or any result, report the winner and then the reason;
 * unfinished ones show waiting, sending, the viewer's turn with the instruction, or which colour
 * moves. Winner 0 is white and 1 is black; with no winner, the game reads as a draw if there is a
 * result and as simply finished otherwise.
 */
private fun squareBoardCaption(party: JsonObject, board: JsonObject, viewer: Int?, busy: Boolean, instruction: String): String {
    val result = board.text("result"); val status = party.text("status"); val winner = party.number("winnerIndex")
    val turn = party.number("turnIndex")
    return when {
        status == "finished" || result != null -> {
            val side = when (winner) {
                0, 1 -> if (winner == viewer) "Вы победили" else if (winner == 0) "Белые победили" else "Чёрные победили"
                else -> if (result == null) "Партия завершена" else "Ничья"
            }
            // Unknown result codes add no suffix; the two endgame-limit codes share one text.
            val suffix = when (result) {
                "checkmate" -> "мат"; "stalemate" -> "пат"; "insufficient_material" -> "недостаточно фигур"
                "threefold_repetition" -> "троекратное повторение позиции"; "fifty_move_rule" -> "правило 50 ходов"
                "king_move_limit", "endgame_move_limit" -> "лимит ходов в эндшпиле"; "no_pieces" -> "нет шашек"
                "revision_limit" -> "лимит ходов"; "no_legal_moves" -> "нет ходов"; else -> null
            }
            if (suffix == null) side else "$side · $suffix"
        }
        status != "active" -> "Ожидание начала партии"
        busy -> "Ход отправляется…"
        viewer != null && viewer == turn -> "Ваш ход · $instruction"
        turn == 0 -> "Ход белых"
        turn == 1 -> "Ход чёрных"
        else -> "Ожидание хода"
    }
}

@Composable
private fun BoardCaption(text: String) {
    // A polite live region lets screen readers announce each change of the caption.
    Text(text, style = MaterialTheme.typography.titleSmall, modifier = Modifier.semantics {
        liveRegion = LiveRegionMode.Polite
    })
}

/**
 * Draws the board in two layers: a Canvas for square colours, last-move tint and checker paths,
 * then an 8x8 grid of boxes for pieces, selection borders, coordinates, accessibility text and
 * clicks. Both layers go through facing, so reversed flips the view for black while onSquare still
 * receives board square indices.
 */
@Composable
private fun SquareBoardFrame(
    pieces: List<String?>,
    reversed: Boolean,
    checkers: Boolean,
    sources: Set<Int>,
    destinations: Set<Int>,
    current: Int?,
    lastPath: List<Int>,
    selectedPath: List<Int> = emptyList(),
    checkedKing: Int? = null,
    onSquare: (Int) -> Unit
) {
    val shape = RoundedCornerShape(12.dp)
    val last = lastPath.toSet()
    Box(
        modifier = Modifier.fillMaxWidth().aspectRatio(1f).shadow(7.dp, shape).clip(shape)
            .background(BoardInk).border(1.dp, Color(4289624912), shape)
    ) {
        Image(painterResource(R.drawable.game_smoked_walnut), null, contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize())
        Box(
            modifier = Modifier.matchParentSize().padding(7.dp).border(1.dp, Color(3220293007), RoundedCornerShape(5.dp)).padding(3.dp)
                .background(BoardInk).padding(1.dp)
        ) {
            Image(painterResource(R.drawable.game_smoked_walnut), null, contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize())
            Canvas(Modifier.matchParentSize()) {
                // Canvas cells are visual indices; facing converts each one to a board square
                // before the last-move check.
                val cell = size.width / 8f
                repeat(64) { index ->
                    val row = index / 8; val column = index % 8
                    val topLeft = Offset(column * cell, row * cell)
                    drawRect(Color(if ((row + column) % 2 == 0) 3941911446 else 2422419232), topLeft, Size(cell, cell))
                    drawLine(Color(1090515143), topLeft, topLeft + Offset(cell, 0f), 0.7.dp.toPx())
                    if (facing(reversed, index) in last) drawRect(Color(1392490540), topLeft, Size(cell, cell))
                }
                // Maps a board square to the centre of its visual cell; facing is its own inverse
                // (63 - (63 - i) = i), so the same function works in both directions.
                fun center(square: Int): Offset {
                    val visual = facing(reversed, square); return Offset((visual % 8 + .5f) * cell, (visual / 8 + .5f) * cell)
                }
                // Move paths are only traced for checkers, where a move can span several captures.
                if (checkers) {
                    // The last path is drawn first in gold and the selected path over it in mint;
                    // each segment is a dark 4 dp line under a 2 dp coloured one, with dots on
                    // every square of paths longer than one square.
                    listOf(lastPath to BoardGold, selectedPath to MoveMint).forEach { (path, color) ->
                        path.zipWithNext().forEach { (from, to) ->
                            drawLine(BoardInk, center(from), center(to), 4.dp.toPx(), StrokeCap.Round)
                            drawLine(color, center(from), center(to), 2.dp.toPx(), StrokeCap.Round)
                        }
                        if (path.size > 1) path.forEach { square -> drawCircle(color, 3.dp.toPx(), center(square)) }
                    }
                }
            }
            Column(Modifier.matchParentSize()) {
                repeat(BoardSide) { row ->
                    Row(Modifier.fillMaxWidth().weight(1f)) {
                        repeat(BoardSide) { column ->
                            val square = facing(reversed, row * 8 + column)
                            val piece = pieces[square]
                            val selected = current == square
                            val checked = checkedKing == square
                            val source = square in sources
                            val target = square in destinations
                            val highlighted = square in last
                            val description = buildString {
                                // The file comes from the square's column and the rank from its
                                // row counted from the top: square 0 is a8 and square 63 is h1.
                                append(Files[square % 8]); append(8 - square / 8)
                                if (piece != null) {
                                    val side = if (piece[0] == 'w') "белые" else "чёрные"
                                    // In checkers the code k is a king and any other code is a
                                    // man.
                                    val name = if (!checkers) chessPieceName(piece[1]) else if (piece[1] == 'k') "дамка" else "шашка"
                                    append(", $name, $side")
                                }
                                if (highlighted) append(", последний ход")
                                if (source && !selected) append(", доступна для хода")
                                if (target) append(", можно сходить сюда")
                                if (checked) append(", под шахом")
                            }
                            // Only movable pieces, targets and the selected square take clicks;
                            // every other square stays inert.
                            val clickable = if (source || target || selected) Modifier.clickable(role = Role.Button) { onSquare(square) } else Modifier
                            Box(
                                Modifier.weight(1f).fillMaxHeight().then(clickable).semantics {
                                    contentDescription = description
                                    if (selected) this.selected = true
                                },
                                contentAlignment = Alignment.Center
                            ) {
                                // Overlay priority: the selected square, then the checked king,
                                // then capture targets holding a piece, then sources and last-move
                                // squares; empty targets get a dot instead.
                                val overlay = when {
                                    selected -> MoveMint
                                    checked -> CheckRed
                                    target && piece != null -> MoveMint
                                    source || highlighted -> BoardGold
                                    else -> null
                                }
                                if (overlay != null) {
                                    val isStrong = selected || checked || target
                                    // Strong states get a 2 dp dark border and the rest a 1 dp
                                    // one, each with a 1 dp coloured ring inside it.
                                    Box(Modifier.matchParentSize().padding(1.dp).border(if (isStrong) 2.dp else 1.dp, BoardInk).padding(1.dp).border(1.dp, overlay))
                                }
                                if (piece != null) CarvedPiece(piece, checkers, Modifier.fillMaxWidth(.83f).aspectRatio(1f))
                                else if (target) Canvas(Modifier.size(12.dp)) { drawCircle(BoardInk); drawCircle(MoveMint, size.minDimension * .35f) }
                                // Rank numbers go on the leftmost visual column and file letters
                                // on the bottom row; both follow the flipped square and are hidden
                                // from accessibility, since the box description already names the
                                // square.
                                if (column == 0) Text(
                                    "${8 - square / 8}",
                                    Modifier.align(Alignment.TopStart).padding(start = 2.dp).clearAndSetSemantics {},
                                    color = if ((row + column) % 2 == 0) BoardInk else Color(4294960829),
                                    fontSize = 9.sp,
                                    lineHeight = 9.sp,
                                    maxLines = 1
                                )
                                if (row == 7) Text(
                                    "${Files[square % 8]}",
                                    Modifier.align(Alignment.BottomEnd).padding(end = 2.dp).clearAndSetSemantics {},
                                    color = if ((row + column) % 2 == 0) BoardInk else Color(4294960829),
                                    fontSize = 9.sp,
                                    lineHeight = 9.sp,
                                    maxLines = 1
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// Mirrors the square index when the board is viewed from the black side.
private fun facing(reversed: Boolean, index: Int) = if (reversed) LastSquare - index else index

/**
 * Any code other than p, n, b, r or q reads as the king.
 */
private fun chessPieceName(code: Char): String = when (code) {
    'p' -> "пешка"
    'n' -> "конь"
    'b' -> "слон"
    'r' -> "ладья"
    'q' -> "ферзь"
    else -> "король"
}

// Piece outlines are drawn on a 32x32 grid.
private fun piecePath(data: String): Path = PathParser().parsePathString(data).toPath()

/**
 * There is one outline for each chess code accepted by squarePieces, so the getValue lookup in
 * CarvedPiece finds every piece that passes parsing.
 */
private val ChessProfiles: Map<Char, Path> = mapOf(
    'p' to piecePath("M7 28 L8 25 L12 23 L13 17 L11 16 L11 14 L13 13 Q9 8 13 5 Q16 2 19 5 Q23 8 19 13 L21 14 L21 16 L19 17 L20 23 L24 25 L25 28 Z"),
    'n' to piecePath("M6 28 L7 25 L10 23 Q11 17 19 12 L14 13 L10 17 L5 15 L5 12 L11 6 L12 3 L15 5 Q25 4 26 16 L24 23 L26 25 L27 28 Z"),
    'b' to piecePath("M6 28 L7 25 L11 23 L13 18 L10 17 L10 15 L12 14 Q8 10 16 3 Q19 5 20 7 L16 12 L18 13 L22 9 Q23 12 20 14 L22 15 L22 17 L19 18 L21 23 L25 25 L26 28 Z"),
    'r' to piecePath("M6 28 L7 25 L11 23 L12 15 L8 12 L8 5 L12 5 L12 9 L14 9 L14 5 L18 5 L18 9 L20 9 L20 5 L24 5 L24 12 L20 15 L21 23 L25 25 L26 28 Z"),
    'q' to piecePath("M5 28 L6 25 L10 23 L11 18 L7 14 L4 6 L11 11 L12 4 L16 10 L20 4 L21 11 L28 6 L25 14 L21 18 L22 23 L26 25 L27 28 Z"),
    'k' to piecePath("M6 28 L7 25 L11 23 L11 18 Q4 16 6 11 Q8 8 14 12 L14 8 L11 8 L11 5 L14 5 L14 2 L18 2 L18 5 L21 5 L21 8 L18 8 L18 12 Q24 8 26 11 Q28 16 21 18 L21 23 L25 25 L26 28 Z")
)

/**
 * Draws one piece in a 32-unit space scaled to the smaller side of its box, e.g. a 40 px box gives
 * a factor of 1.25; the side colours come from the first letter of the piece code.
 */
@Composable
private fun CarvedPiece(piece: String, checkers: Boolean, modifier: Modifier) {
    val white = piece[0] == 'w'
    val highlight = Color(if (white) 4294964696 else 4285883246)
    val face = Color(if (white) 4293180030 else 4281674552)
    val shadow = Color(if (white) 4283182114 else 4292719241)
    Canvas(modifier) {
        val k = size.minDimension / 32f
        scale(k, k, pivot = Offset.Zero) {
            val brush = Brush.verticalGradient(listOf(highlight, face), startY = 4f, endY = 28f)
            if (checkers) {
                // Checkers man: a shadow disc 2.3 units lower, a rim, a gradient face and two thin
                // rings; a king adds one more ring and a centre dot.
                drawCircle(Color(2887913485), 12.8f, Offset(16f, 17.8f))
                drawCircle(shadow, 12.8f, Offset(16f, 15.5f))
                drawCircle(brush, 11.6f, Offset(16f, 15.5f))
                drawCircle(shadow, 8.9f, Offset(16f, 15.5f), style = Stroke(.75f))
                drawCircle(highlight, 7.7f, Offset(16f, 15.5f), style = Stroke(.65f))
                if (piece[1] == 'k') {
                    drawCircle(shadow, 5.3f, Offset(16f, 15.5f), style = Stroke(1.3f))
                    drawCircle(shadow, 1.6f, Offset(16f, 15.5f))
                }
            } else {
                val profile = ChessProfiles.getValue(piece[1])
                // Chess piece: a shadow copy shifted down 1.8 units, an outline, a gradient fill
                // and a highlight line along the base, plus an eye for the knight.
                translate(top = 1.8f) { drawPath(profile, Color(2854490895), style = Stroke(2.2f, join = StrokeJoin.Round)) }
                drawPath(profile, shadow, style = Stroke(2.2f, join = StrokeJoin.Round))
                drawPath(profile, brush)
                drawLine(highlight, Offset(9f, 25.6f), Offset(23f, 25.6f), .9f, StrokeCap.Round)
                if (piece[1] == 'n') drawCircle(shadow, 1.05f, Offset(12f, 9f))
            }
        }
    }
}
