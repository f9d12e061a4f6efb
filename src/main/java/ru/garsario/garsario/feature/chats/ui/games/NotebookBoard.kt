/*
 * Draws and drives an endless squared-paper board for the five-in-a-row game from the party JSON.
 * Cells, the winning line and the undo request are read from the board object. The sheet is
 * positioned by an anchor cell placed at the canvas centre, plus a pan offset and a zoom factor,
 * all reset only when the party id changes. Pointer handlers are keyed on the party id alone, so
 * they read the turn flag, the occupied cells, the undo target and the callback through
 * rememberUpdatedState holders. Every action leaves through onMove as JSON: a plain x/y move or a
 * typed undo command.
 */
package ru.garsario.garsario.feature.chats.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.R

private val jumpToLastMoveLabel: @Composable (RowScope.() -> Unit) = {
  Text("К последнему ходу")
}
private val undoLastMoveLabel: @Composable (RowScope.() -> Unit) = {
  Text("Отменить последний ход")
}
private val declineLabel: @Composable (RowScope.() -> Unit) = {
  Text("Отклонить")
}
private val acceptLabel: @Composable (RowScope.() -> Unit) = {
  Text("Принять")
}

/**
 * Both coordinates are required; callers drop a cell that lacks either.
 */
private fun JsonObject.paperCell(): PaperCell? {
    val x = number("x") ?: return null
    val y = number("y") ?: return null
    return PaperCell(x, y)
}

@Composable
internal fun NotebookBoard(party: JsonObject, busy: Boolean, onMove: (JsonObject) -> Unit) {
    val board = party.objectAt("board")
    // Maps each occupied cell to its player index, skipping entries without coordinates or player;
    // for a repeated cell the later player wins, while the key keeps the position of its first
    // appearance.
    val cells = remember(board) {
        board.objects("cells").mapNotNull { cell ->
            val paperCell = cell.paperCell() ?: return@mapNotNull null
            paperCell to (cell.number("player") ?: return@mapNotNull null)
        }.toMap()
    }
    val winning = remember(board) {
        board.objects("winningLine").mapNotNull { it.paperCell() }
    }
    val myPlayer = party.number("viewerIndex")
    // The viewer may place a mark only when not busy, the party is active, and the turn index
    // equals the viewer index; a missing viewer index never moves.
    val canMove = !busy && party.text("status") == "active" &&
        myPlayer != null && myPlayer == party.number("turnIndex")
    val partyId = party.text("id")
    // toMap keeps the order in which cells first appear, so this is the last distinct cell listed
    // in the board's cells array.
    val lastMove = cells.keys.lastOrNull()
    val undoRequest = board.objectAt("undoRequest")
    val undoCell = undoRequest.paperCell()
    val undoPlayer = undoRequest.number("player")
    val undoSupported = (board["undoSupported"] as? JsonPrimitive)?.booleanOrNull == true
    // True for an active party and for one finished with reason completed; every other finished
    // state blocks undo requests.
    val finished = party.text("status") == "active" ||
        party.text("status") == "finished" && party.text("finishReason") == "completed"
    val localHotseat = (board["localHotseat"] as? JsonPrimitive)?.booleanOrNull == true
    // An undo of the last cell may be requested only when undo is supported, nothing is busy, no
    // request is pending, and either the game is local hotseat or the last mark belongs to the
    // viewer.
    val canRequestUndo = undoSupported && finished && !busy && lastMove != null &&
        (localHotseat || myPlayer != null && cells[lastMove] == myPlayer) && undoCell == null
    // Holds the cell that a tap may turn into an undo request, or null; the tap handler reads it
    // without being restarted on each recomposition.
    val requestUndo = rememberUpdatedState(lastMove.takeIf { canRequestUndo })
    val highlight = if (lastMove == null) {
        null
    } else {
        // Keyed on party id and last move, so the pulse restarts for each new last move; its value
        // ramps from 0 to 1 over 950 ms and back again, without end.
        androidx.compose.runtime.key(partyId, lastMove) {
            rememberInfiniteTransition(label = "Последний ход")
                .animateFloat(
                    initialValue = 0f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(
                        tween(950, easing = FastOutSlowInEasing),
                        RepeatMode.Reverse,
                    ),
                    label = "Подсветка клетки",
                )
        }
    }
    // Cell shown at the centre of the sheet
    var anchor by remember(partyId) { mutableStateOf(lastMove ?: PaperCell(0, 0)) }
    // Zoom, pan and anchor reset only when the party id changes; new moves do not recentre the
    // sheet, only the button at the bottom does.
    var zoom by remember(partyId) { mutableFloatStateOf(1f) }
    var pan by remember(partyId) { mutableStateOf(Offset.Zero) }
    // These holders let the long-lived gesture coroutines see the latest values without restarting
    // on every party update.
    val canMoveState = rememberUpdatedState(canMove)
    val cellsState = rememberUpdatedState(cells)
    val moveState = rememberUpdatedState(onMove)
    Box(
        Modifier
            .fillMaxWidth()
            .height(350.dp)
            .clip(RoundedCornerShape(19.dp)),
    ) {
        Image(
            painter = painterResource(R.drawable.game_notebook_fiber),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // Both gesture detectors are keyed on the party id, so they restart only when a different
        // party is shown.
        Canvas(
            Modifier
                .matchParentSize()
                .semantics {
                    contentDescription = "Поле крестиков-ноликов. " +
                        "Перетащите лист, чтобы увидеть другие клетки"
                }
                .pointerInput(partyId) {
                    // Zoom is clamped to 0.75..2, and the pan is scaled by the zoom ratio, which
                    // keeps the grid point under the sheet centre in place; e.g. zoom 1 to 1.5
                    // turns a pan of (10, 0) into (15, 0) before the finger's pan change is added.
                    detectTransformGestures { _, panChange, zoomChange, _ ->
                        val previous = zoom
                        zoom = (zoom * zoomChange).coerceIn(0.75f, 2f)
                        pan = pan * (zoom / previous) + panChange
                    }
                }
                .pointerInput(partyId) {
                    // Taps are ignored unless the viewer may move or may request an undo.
                    detectTapGestures { offset ->
                        if (!canMoveState.value && requestUndo.value == null) return@detectTapGestures
                        // This geometry must match the canvas drawing below exactly, or a tap
                        // would pick a different cell from the one drawn under the finger.
                        val cellSize = 28.dp.toPx() * zoom
                        val origin = Offset(
                            size.width / 2f - cellSize / 2f,
                            size.height / 2f - cellSize / 2f,
                        ) + pan
                        // Tapped cell, counted from the anchor cell at the origin
                        val x = anchor.x.toLong() +
                            kotlin.math.floor((offset.x - origin.x) / cellSize).toLong()
                        // floor, rather than truncation, keeps taps left of or above the origin in
                        // the right cell: with 28 px cells, a tap 10 px left of the origin gives
                        // floor(-0.36) = -1, the anchor's left neighbour.
                        val y = anchor.y.toLong() +
                            kotlin.math.floor((offset.y - origin.y) / cellSize).toLong()
                        // The sums are Long, so anchor plus offset cannot overflow; cells outside
                        // ±Int.MAX_VALUE are ignored.
                        if (x !in -Int.MAX_VALUE.toLong()..Int.MAX_VALUE.toLong() ||
                            y !in -Int.MAX_VALUE.toLong()..Int.MAX_VALUE.toLong()
                        ) return@detectTapGestures
                        val cell = PaperCell(x.toInt(), y.toInt())
                        // A tap on the undoable last cell asks for an undo; otherwise an empty
                        // cell becomes a move on the viewer's turn, and occupied cells do nothing.
                        if (cell == requestUndo.value) {
                            moveState.value(undoCommand("undo_request", cell))
                        } else if (canMoveState.value && cell !in cellsState.value) {
                            moveState.value(buildJsonObject {
                                put("x", x)
                                put("y", y)
                            })
                        }
                    }
                },
        ) {
            // Each cell is 28 dp at zoom 1; the origin is the top-left corner of the anchor cell,
            // centred on the canvas and shifted by the pan.
            val cell = 28.dp.toPx() * zoom
            val origin = Offset(
                size.width / 2f - cell / 2f,
                size.height / 2f - cell / 2f,
            ) + pan

            // Cell offsets from the anchor are taken as Long before conversion, matching the tap
            // arithmetic.
            fun centerOf(paperCell: PaperCell) = origin + Offset(
                (paperCell.x.toLong() - anchor.x + .5f) * cell,
                (paperCell.y.toLong() - anchor.y + .5f) * cell,
            )

            // A positive remainder of the origin keeps grid lines on cell edges even after panning
            // left: an origin x of -40 px with 28 px cells gives -12 + 28 = 16, so lines at 16, 44
            // and onward continue the edges at -40 and -12.
            val gridStartX = ((origin.x % cell) + cell) % cell
            val gridStartY = ((origin.y % cell) + cell) % cell
            val pen = Color(0xFF5C87B0).copy(alpha = .43f)
            var x = gridStartX
            while (x < size.width) {
                drawLine(pen, Offset(x, 0f), Offset(x, size.height), 1.dp.toPx() * .75f)
                x += cell
            }
            var y = gridStartY
            while (y < size.height) {
                drawLine(pen, Offset(0f, y), Offset(size.width, y), 1.dp.toPx() * .75f)
                y += cell
            }
            // The margin lines sit at a fixed 22 dp from the left edge and do not pan or zoom with
            // the grid.
            val marginX = 22.dp.toPx()
            val marginClear = Color(0xFFBE5963).copy(alpha = .68f)
            drawLine(marginClear, Offset(marginX, 0f), Offset(marginX, size.height), 1.1.dp.toPx())
            drawLine(
                marginClear.copy(alpha = .32f),
                Offset(marginX + 3f.dp.toPx(), 0f),
                Offset(marginX + 3f.dp.toPx(), size.height),
                .7f.dp.toPx(),
            )
            clipRect {
                cells.forEach { (paperCell, player) ->
                    val center = centerOf(paperCell)
                    // Skip marks that lie outside the visible sheet
                    if (center.x !in -cell..size.width + cell ||
                        center.y !in -cell..size.height + cell
                    ) return@forEach
                    // Player 0 and every other player index get separate ink and card colours.
                    val accent = if (player == 0) Color(0xFF1D417E) else Color(0xFF872E4B)
                    val tint = if (player == 0) Color(0xFF6093D6) else Color(0xFFD86E95)
                    // The card spans 0.93 of the cell side (radius 0.465), leaving a thin gap to
                    // the grid lines.
                    val radius = cell * .465f
                    val cardOrigin = center - Offset(radius, radius)
                    val cardSize = Size(radius * 2f, radius * 2f)
                    drawRoundRect(
                        tint.copy(alpha = .25f),
                        cardOrigin,
                        cardSize,
                        CornerRadius(cell * .05f),
                    )
                    val highlighted = paperCell == lastMove
                    // The last move gets a glow whose radius grows from 0.42 to 0.49 of a cell,
                    // plus an outline whose alpha and width follow the pulse; with no animation
                    // value the pulse counts as 0.
                    if (highlighted) {
                        val alpha = highlight?.value ?: 0f
                        val glowRadius = cell * (.42f + .07f * alpha)
                        drawRoundRect(
                            Color(0xFFF2B956).copy(alpha = .19f + .31f * alpha),
                            center - Offset(glowRadius, glowRadius),
                            Size(glowRadius * 2f, glowRadius * 2f),
                            CornerRadius(cell * .05f),
                        )
                        drawRoundRect(
                            Color(0xFF956019).copy(alpha = .82f + .18f * alpha),
                            cardOrigin + Offset(1.5f.dp.toPx(), 1.5f.dp.toPx()),
                            Size(
                                cardSize.width - 3f.dp.toPx(),
                                cardSize.height - 3f.dp.toPx(),
                            ),
                            CornerRadius(cell * .12f),
                            style = Stroke((1.5f + .65f * alpha).dp.toPx()),
                        )
                    }
                    val size = cell * .27f
                    // Stroke width scales with zoom, so marks keep their proportions to the cell.
                    val width = 2.dp.toPx() * zoom
                    val mark = Path()
                    // Player 0 is drawn as two curved crossing strokes and the other player as two
                    // cubic curves forming a loop; the half-size is 0.27 of a cell, so each mark
                    // stays inside its card.
                    if (player == 0) {
                        mark.moveTo(center.x - size, center.y - size * .91f)
                        mark.quadraticTo(
                            center.x - size * .19f,
                            center.y - size * .32f,
                            center.x + size * .98f,
                            center.y + size,
                        )
                        mark.moveTo(center.x + size * .93f, center.y - size)
                        mark.quadraticTo(
                            center.x + size * .38f,
                            center.y - size * .18f,
                            center.x - size,
                            center.y + size * .96f,
                        )
                    } else {
                        mark.moveTo(center.x + size * .48f, center.y - size)
                        mark.cubicTo(
                            center.x - size,
                            center.y - size * 1.65f,
                            center.x - size * 1.45f,
                            center.y + size * .66f,
                            center.x - size * .4f,
                            center.y + size,
                        )
                        mark.cubicTo(
                            center.x + size * 1.10f,
                            center.y + size * 1.52f,
                            center.x + size * 1.53f,
                            center.y - size * 1.19f,
                            center.x + size * .26f,
                            center.y - size * .99f,
                        )
                    }
                    // Each mark is stroked twice: a wider faint pass under the solid one.
                    drawPath(
                        mark,
                        accent.copy(alpha = .20f),
                        style = Stroke(
                            width * 1.19f,
                            cap = StrokeCap.Round,
                        ),
                    )
                    drawPath(
                        mark,
                        accent,
                        style = Stroke(
                            width,
                            cap = StrokeCap.Round,
                        ),
                    )
                }
                // Only the first and last winning cells are used, so the line joins the two ends
                // of the list in its given order.
                val first = winning.firstOrNull()
                val last = winning.lastOrNull()
                if (first != null && last != null) {
                    drawLine(
                        Color(0xFF19795C).copy(alpha = .83f),
                        centerOf(first),
                        centerOf(last),
                        2.7.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
    }
    // The undo prompt needs a request cell and both the viewer's and the requester's indices: the
    // requester sees a waiting note, and the other player gets accept and decline buttons that
    // send the request's cell back.
    if (undoCell != null && myPlayer != null && undoPlayer != null) {
        if (myPlayer == undoPlayer) {
            Text(
                "Запрос на отмену отправлен",
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            Column {
                Text(
                    "Соперник просит отменить последний ход",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row {
                    TextButton(
                        onClick = { onMove(undoCommand("undo_accept", undoCell)) },
                        enabled = !busy,
                    ) { Text("Принять") }
                    TextButton(
                        onClick = { onMove(undoCommand("undo_decline", undoCell)) },
                        enabled = !busy,
                    ) { Text("Отклонить") }
                }
            }
        }
    } else if (canRequestUndo) {
        // Sends the same undo_request as a tap on the highlighted last cell.
        TextButton(onClick = {
            onMove(undoCommand("undo_request", lastMove))
        }) { Text("Отменить свой последний ход") }
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Пять в ряд", style = MaterialTheme.typography.labelLarge)
        // The last move becomes the anchor and the pan is cleared, which puts that cell at the
        // sheet centre; zoom is kept.
        if (lastMove != null) {
            TextButton(onClick = {
                anchor = lastMove
                pan = Offset.Zero
            }) { Text("К ходу") }
        }
    }
}

/**
 * Undo commands carry a type and the cell, while plain moves from the tap handler carry only x and
 * y.
 */
private fun undoCommand(type: String, cell: PaperCell): JsonObject = buildJsonObject {
    put("type", type)
    put("x", cell.x)
    put("y", cell.y)
}
