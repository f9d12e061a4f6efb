/*
 * Draws a backgammon board, its dice and its controls from a JSON party snapshot, and turns the
 * player's taps into JSON move commands passed to onMove. BackgammonTable reads the 24 point
 * counts, the legal moves, the bar and the dice from the snapshot. It keeps the selected source
 * point and the open menus in Compose state, and that state resets when the party id, revision,
 * seat or phase changes. It lays out two rows of points through facingPoint, so the viewer's side
 * is always at the bottom, and draws each point with BackgammonPoint and each die with
 * BackgammonDie. The chosen board design is kept in shared preferences and tinted through
 * textureFilter.
 */
package ru.garsario.garsario.feature.chats.ui.games

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import ru.garsario.garsario.R
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import androidx.compose.foundation.layout.RowScope

/**
 * Gold marks highlights such as selections, legal targets and bar counts, while the dark walnut
 * tone sits behind gold text and on the bear-off button.
 */
private val InlayGold = Color(0xFFECC27C)
private val WalnutInk = Color(0xFF382018)

/**
 * With short = true, the bar counts and moves from point 0 (entering from the bar) are read, and
 * seat 1 sees mirrored numbering; otherwise the bar stays empty. When busy is true, every input is
 * disabled but the board still renders.
 */
@Composable
fun BackgammonTable(
    party: JsonObject,
    busy: Boolean,
    onMove: (JsonObject) -> Unit,
    short: Boolean = false,
) {
    val board = party.objectAt("board")
    val points = (board["points"] as? JsonArray)?.map { (it as? JsonPrimitive)?.intOrNull ?: 0 } ?: emptyList()
    // A missing or malformed points array, or one that does not have exactly 24 entries, draws
    // nothing, because later code indexes points[point - 1] for points 1 to 24.
    if (points.size != 24) return
    val players = party["playerIds"] as? JsonArray
    // The viewer seat is kept only if it is below both the player count and 2. For example, with
    // one player in playerIds, a viewerIndex of 1 becomes null, and a null seat is treated as a
    // spectator.
    val viewerIndex = party.number("viewerIndex")?.takeIf { it in 0 until minOf(players?.size ?: 0, 2) }
    val turnIndex = party.number("turnIndex")
    val phase = board.text("phase")
    // It is the viewer's turn only while the status is "active", so a finished party never counts
    // as the viewer's turn, even if turnIndex still matches.
    val myTurn = party.text("status") == "active" && viewerIndex != null && viewerIndex == turnIndex
    val canMove = myTurn && !busy
    // Outside short mode the bar list stays empty, so barCount returns 0 for both seats and no bar
    // entry can be selected.
    val bar = if (short) (board["bar"] as? JsonArray) ?: emptyList() else emptyList()
    // Legal moves are parsed only during the viewer's own move phase. An entry is dropped when
    // from is outside 1 to 24 (or 0 in short mode), when die is outside 1 to 6, or when to is
    // outside 1 to 24 unless "to" is an explicit JSON null, which marks a move off the board. A
    // missing "to" key drops the entry.
    val legal = if (myTurn && phase == "move") {
        board.objects("legalMoves").mapNotNull {
            val from = it.number("from")?.takeIf { value -> value in 1..24 || (short && value == 0) }
            val die = it.number("die")?.takeIf { value -> value in 1..6 }
            val to = it.number("to")?.takeIf { value -> value in 1..24 }
            if (from != null && die != null && (to != null || it["to"] is JsonNull)) CheckerMove(from, to, die) else null
        }
    } else emptyList()

    val partyId = party.text("id")
    val revision = party.number("revision")
    // The selection is cleared whenever any key changes. For example, a new revision after a sent
    // move starts the next step with nothing selected.
    var selectedPoint by remember(partyId, revision, viewerIndex, turnIndex, phase) { mutableStateOf<Int?>(null) }
    // This is also keyed on selectedPoint, so choosing another checker closes the die-choice menu
    // for bearing off.
    var moveMenuOpen by remember(partyId, revision, viewerIndex, selectedPoint) { mutableStateOf(false) }
    val legalFrom = legal.map { it.from }.toSet()
    val selectedTargets = legal.filter { it.from == selectedPoint }
    val legalTo = selectedTargets.mapNotNull { it.to }.toSet()
    // Bear-off moves from the selected point that share a die value collapse to one entry, so the
    // menu offers each die at most once.
    val offBoardMoves = selectedTargets.filter { it.to == null }.distinctBy { it.die }

    val lastRoll = board.objectAt("lastRoll")
    val diceShown = ((lastRoll["dice"] as? JsonArray) ?: emptyList<JsonElement>()).mapNotNull { (it as? JsonPrimitive)?.intOrNull?.takeIf { die -> die in 1..6 } }
    val diceRemaining = ((board["remainingDice"] as? JsonArray) ?: emptyList<JsonElement>()).mapNotNull { (it as? JsonPrimitive)?.intOrNull?.takeIf { die -> die in 1..6 } }
    val borneOff = board["borneOff"] as? JsonArray
    val status = party.text("status")
    val winnerIndex = party.number("winnerIndex")
    // The branches are checked in order. A finished party with a known viewer reports a win or a
    // loss, and a running party reports, in order of priority: sending, the opponent's turn, the
    // roll prompt, the bar-entry prompt, the checker-selection prompt and the target prompt. Every
    // other case shows the game-over text.
    val headline = when {
        status == "finished" && winnerIndex == viewerIndex && viewerIndex != null -> "Вы выиграли"
        status == "finished" && winnerIndex != null && viewerIndex != null -> "Соперник выиграл"
        status != "finished" && phase != "finished" -> when {
            busy -> "Ход отправляется…"
            // Seat 0 is named light, and every other turnIndex, including null, is named dark.
            !myTurn -> "Ходят ${if (turnIndex == 0) "светлые" else "тёмные"}"
            phase == "roll" -> "Ваш ход · бросьте кости"
            // This prompt appears only when entering from the bar (from = 0) is among the legal
            // moves and nothing is selected yet.
            selectedPoint == null && legalFrom.contains(0) -> "Ваш ход · введите шашку с бара"
            selectedPoint == null -> "Ваш ход · выберите шашку"
            else -> "Выберите отмеченный пункт"
        }
        else -> "Партия завершена"
    }

    val tableShape = RoundedCornerShape(14.dp)
    val appearanceContext = LocalContext.current
    // The preference store is looked up once for each context instead of on every recomposition.
    val appearanceStore = remember(appearanceContext) {
        appearanceContext.getSharedPreferences("backgammon_appearance", Context.MODE_PRIVATE)
    }
    // The stored design name seeds the saveable state, so the choice survives recreation, and
    // later picks update both the state and the store.
    var designName by rememberSaveable {
        mutableStateOf(appearanceStore.getString("design", BackgammonDesign.LightOak.name) ?: BackgammonDesign.LightOak.name)
    }
    // A stored name that matches no BackgammonDesign entry falls back to LightOak, so an unknown
    // saved value still draws a board.
    val design = BackgammonDesign.entries.firstOrNull { it.name == designName } ?: BackgammonDesign.LightOak
    var designMenuOpen by remember { mutableStateOf(false) }
    val blackChecker = ImageBitmap.imageResource(R.drawable.backgammon_black)
    val ivoryChecker = ImageBitmap.imageResource(R.drawable.backgammon_ivory)

    Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(headline, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Box {
                TextButton(onClick = { designMenuOpen = true }) {
                    Image(
                        painter = painterResource(R.drawable.backgammon_palette),
                        contentDescription = "Облик нард",
                        modifier = Modifier.size(22.dp),
                    )
                }
                DropdownMenu(
                    expanded = designMenuOpen,
                    onDismissRequest = { designMenuOpen = false },
                ) {
                    BackgammonDesign.entries.forEach { option ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    option.label,
                                    fontWeight = if (option == design) FontWeight.Bold else FontWeight.Normal,
                                )
                            },
                            onClick = {
                                designName = option.name
                                appearanceStore.edit().putString("design", option.name).apply()
                                designMenuOpen = false
                            },
                            leadingIcon = {
                                Image(
                                    painter = painterResource(option.texture),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(width = 38.dp, height = 24.dp)
                                        .clip(RoundedCornerShape(4.dp)),
                                    contentScale = ContentScale.Crop,
                                    colorFilter = textureFilter(option),
                                )
                            },
                        )
                    }
                }
            }
        }
        // The table keeps a 1.4 width-to-height ratio, so each of the two point rows gets half of
        // a height derived from the width.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1.4f)
                .shadow(6.dp, tableShape)
                .clip(tableShape)
                .background(design.seam)
                .border(1.dp, design.frame, tableShape)
                .semantics { contentDescription = "Доска: ${design.label}" },
            contentAlignment = Alignment.TopStart,
        ) {
            // The wood texture fills the table under the point rows and is darkened or brightened
            // by the design's brightness through textureFilter.
            Image(
                painter = painterResource(design.texture),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
                colorFilter = textureFilter(design),
            )
            Column(
                Modifier
                    .matchParentSize()
                    .padding(8.dp)
                    .border(1.dp, design.frame.copy(alpha = 0.72f), RoundedCornerShape(8.dp))
                    .padding(3.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // The top row is built first. Raw points run 13 to 24 from left to right on top,
                // and 12 down to 1 from left to right below, so the track runs from bottom right
                // to top right in a U shape.
                listOf(true, false).forEach { top ->
                    val boardPoints = if (top) 13..24 else 12 downTo 1
                    Row(
                        Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        boardPoints.forEachIndexed { slot, rawPoint ->
                            if (slot == 6) {
                                val bottomIndex = viewerIndex ?: 0
                                // The bottom half of the bar belongs to the viewer (seat 0 for
                                // spectators) and the top half to the other seat, matching the
                                // orientation set by facingPoint.
                                val ownerIndex = if (top) 1 - bottomIndex else bottomIndex
                                // Only the viewer's own half of the bar can be tapped, and only
                                // when entering from the bar is legal and input is allowed.
                                val barSelectable = canMove && viewerIndex != null && ownerIndex == viewerIndex && legalFrom.contains(0)
                                val checkers = barCount(bar, ownerIndex)
                                Box(
                                    modifier = Modifier
                                        .width(if (short) 32.dp else 9.dp)
                                        .fillMaxHeight()
                                        .background(Brush.horizontalGradient(listOf(design.seam, design.frame, design.seam)))
                                        .then(if (barSelectable) Modifier
                                            .border(1.dp, InlayGold)
                                            .clickable(role = Role.Button) { selectedPoint = if (selectedPoint == 0) null else 0 }
                                            .semantics {
                                                contentDescription = "Ввести шашку с бара"
                                                selected = selectedPoint == 0
                                            } else Modifier),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // An empty bar shows no badge. When the bar is the selected
                                    // source, the badge swaps to gold with dark text.
                                    if (checkers > 0) {
                                        Text(
                                            checkers.toString(),
                                            color = if (barSelectable && selectedPoint == 0) WalnutInk else InlayGold,
                                            modifier = Modifier
                                                .background(
                                                    if (barSelectable && selectedPoint == 0) InlayGold else WalnutInk,
                                                    RoundedCornerShape(8.dp),
                                                )
                                                .padding(horizontal = 6.dp, vertical = 3.dp),
                                            style = MaterialTheme.typography.labelSmall,
                                        )
                                    }
                                }
                            }
                            // The on-screen slot is mapped to the point number the viewer sees
                            // there. For seat 1, the top-left slot (raw 13) shows point 1 in the
                            // long game, or point 12 in short mode.
                            val point = facingPoint(viewerIndex, short, rawPoint)
                            // The count's sign picks the side: a positive count means light
                            // checkers and a negative count means dark ones.
                            val count = points[point - 1]
                            BackgammonPoint(
                                point = point,
                                count = count,
                                top = top,
                                design = design,
                                checker = if (count > 0) ivoryChecker else blackChecker,
                                alternate = slot % 2 == 0,
                                source = selectedPoint == point,
                                available = canMove && legalFrom.contains(point),
                                destination = canMove && legalTo.contains(point),
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                onClick = {
                                    val exactMove = selectedTargets.singleOrNull { it.to == point }
                                    if (selectedPoint != null && point == selectedPoint) selectedPoint = null
                                    else if (exactMove != null) onMove(exactMove.command())
                                    else if (legalFrom.contains(point)) selectedPoint = point
                                },
                            )
                        }
                    }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Seat 0 (light) is always on the left and seat 1 (dark) on the right, whichever seat
            // the viewer holds.
            repeat(2) { index ->
                val off = (borneOff?.getOrNull(index) as? JsonPrimitive)?.intOrNull ?: 0
                Column(
                    Modifier
                        .weight(1f)
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(9.dp))
                        .padding(horizontal = 9.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    val name = if (index == 0) "Светлые" else "Тёмные"
                    Text(if (viewerIndex == index) "$name · вы" else name, style = MaterialTheme.typography.labelMedium)
                    Text("Снято $off из 15", style = MaterialTheme.typography.bodySmall)
                    // Bar counts are listed only in short mode, since otherwise the bar is never
                    // read.
                    if (short) Text("На баре: ${barCount(bar, index)}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        if (diceShown.isNotEmpty()) {
            val seat = lastRoll.number("playerIndex")
            // The roll is credited to light only for playerIndex 0, and a missing index is shown
            // as the dark side's roll.
            val label = if (seat == 0) "Бросок светлых" else "Бросок тёмных"
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                diceShown.forEach { BackgammonDie(it, Modifier.size(30.dp)) }
                Column(verticalArrangement = Arrangement.Top) {
                    Text(label, style = MaterialTheme.typography.labelMedium)
                    // A JSON true, or the string "true", marks a roll that left no legal move.
                    if ((lastRoll["passed"] as? JsonPrimitive)?.content == "true") Text("Нет доступных ходов", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The remaining dice show only while the party is active, so they disappear once it ends,
        // even if the board still lists some.
        if (diceRemaining.isNotEmpty() && party.text("status") == "active") {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Остались", style = MaterialTheme.typography.labelMedium)
                diceRemaining.forEach { BackgammonDie(it, Modifier.size(23.dp)) }
            }
        }
        if (myTurn && phase == "roll") {
            // The roll button appears on the viewer's turn in the roll phase but is disabled while
            // busy. It sends a command object that holds only a type field.
            Button(onClick = { onMove(buildJsonObject { put("type", "roll") }) }, enabled = canMove) {
                Image(
                    painter = painterResource(R.drawable.backgammon_dice),
                    contentDescription = null,
                    modifier = Modifier.size(21.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text("Бросить кости")
            }
        }
        if (offBoardMoves.isNotEmpty()) {
            Box(contentAlignment = Alignment.TopStart) {
                Button(
                    onClick = { offBoardMoves.singleOrNull()?.let { onMove(it.command()) } ?: run { moveMenuOpen = true } },
                    enabled = canMove,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = WalnutInk,
                        contentColor = Color(0xFFFFE1AE),
                    ),
                ) {
                    Image(
                        painter = painterResource(R.drawable.backgammon_checker),
                        contentDescription = null,
                        modifier = Modifier.size(21.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("Снять шашку")
                }
                // The menu stays hidden whenever input is not allowed, even if moveMenuOpen was
                // left true.
                DropdownMenu(expanded = moveMenuOpen && canMove, onDismissRequest = { moveMenuOpen = false }) {
                    offBoardMoves.forEach { move ->
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    BackgammonDie(move.die, Modifier.size(24.dp))
                                    Spacer(Modifier.width(8.dp))
                                    Text("Использовать ${move.die}")
                                }
                            },
                            onClick = {
                                moveMenuOpen = false
                                onMove(move.command())
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Returns the bar count for a seat, or 0 when the entry is missing or not an integer.
 */
private fun barCount(bar: List<JsonElement>, index: Int): Int =
    (bar.getOrNull(index) as? JsonPrimitive)?.intOrNull ?: 0

/**
 * Seats 0 and null see raw points unchanged. For seat 1, short mode mirrors the numbering (raw 1
 * becomes 24, raw 13 becomes 12), and the long game rotates it by half the board: raw 13 becomes
 * (13 + 11) % 24 + 1 = 1, and raw 1 becomes 13.
 */
private fun facingPoint(viewerIndex: Int?, short: Boolean, logicalPoint: Int): Int {
    if (viewerIndex != 1) return logicalPoint
    return if (short) 25 - logicalPoint else (logicalPoint + 11) % 24 + 1
}

@Composable
private fun textureFilter(design: BackgammonDesign): ColorFilter? {
    val brightness = design.brightness
    return remember(brightness) {
        if (brightness == 1f) null else ColorFilter.colorMatrix(ColorMatrix().apply { setToScale(brightness, brightness, brightness, 1f) })
    }
}

@Composable
private fun BackgammonPoint(
    point: Int,
    count: Int,
    top: Boolean,
    design: BackgammonDesign,
    checker: ImageBitmap,
    alternate: Boolean,
    source: Boolean,
    available: Boolean,
    destination: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Counts are clamped to 15, the number of checkers each side has, so an out-of-range count
    // cannot inflate the label.
    val magnitude = abs(count).coerceAtMost(15)
    // A destination is announced as available, ahead of its checker contents.
    val stateLabel = when {
        destination -> "Доступный пункт $point"
        magnitude == 0 -> "Пункт $point, пусто"
        count > 0 -> "Пункт $point, светлые шашки: $magnitude"
        else -> "Пункт $point, тёмные шашки: $magnitude"
    }
    Box(
        modifier = modifier
            .then(if (available || destination) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .semantics(mergeDescendants = true) {
                contentDescription = stateLabel
                if (source) selected = true
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.matchParentSize()) {
            val w = size.width
            val h = size.height
            // The triangle's base lies 12.5% in from the board edge and its tip reaches 91% of the
            // row height. The bottom row mirrors this, so the tips of both rows point toward the
            // middle.
            val base = h * if (top) 0.125f else 0.875f
            val tip = h * if (top) 0.91f else 0.09f
            val triangle = Path().apply {
                moveTo(w * 0.025f, base)
                lineTo(w * 0.5f, tip)
                lineTo(w * 0.975f, base)
                close()
            }
            // Alternate points are lightened additively with the design's lift colour, and the
            // others are darkened with 20% black.
            if (alternate) {
                drawPath(triangle, color = design.lightPointLift, blendMode = BlendMode.Plus)
            } else {
                drawPath(triangle, color = Color.Black.copy(alpha = 0.2f))
            }
            drawPath(triangle, color = design.seam.copy(alpha = 0.24f), style = Stroke(width = 0.55.dp.toPx()))
            if (source || destination) {
                // A target is tinted twice as strongly as the selected source, and both get a
                // solid gold outline.
                drawPath(triangle, color = InlayGold.copy(alpha = if (destination) 0.2f else 0.1f))
                drawPath(triangle, color = InlayGold, style = Stroke(width = 1.2.dp.toPx()))
            }
            // The checker radius is limited by both width and height. For example, with w = 30 and
            // h = 200 the radius is min(12.9, 14.8) = 12.9.
            val radius = minOf(w * 0.43f, h * 0.074f)
            val direction = if (top) 1f else -1f
            val drawn = magnitude.coerceAtMost(5)
            repeat(drawn) { slot ->
                val center = Offset(w / 2f, base + direction * radius * (1.17f + slot * 1.72f))
                drawCircle(
                    color = Color(0x6A15100D),
                    radius = radius,
                    center = center + Offset(0f, 1.3.dp.toPx()),
                )
                // The bitmap is drawn at whole-pixel size, at least 1 pixel, and a darker circle
                // 1.3 dp lower serves as its shadow.
                val diameter = (radius * 2f).roundToInt().coerceAtLeast(1)
                drawImage(
                    image = checker,
                    dstOffset = IntOffset((center.x - radius).roundToInt(), (center.y - radius).roundToInt()),
                    dstSize = IntSize(diameter, diameter),
                )
                // Only the last drawn checker of a movable point gets the gold ring, marking the
                // one that will move.
                if (slot == drawn - 1 && available) {
                    drawCircle(
                        color = InlayGold,
                        radius = radius,
                        center = center,
                        style = Stroke(width = 1.4.dp.toPx()),
                    )
                }
            }
            // An empty target has no checker to outline, so it gets a gold dot near the base
            // instead.
            if (destination && magnitude == 0) {
                val center = Offset(w / 2f, base + direction * radius * 1.2f)
                drawCircle(color = WalnutInk.copy(alpha = 0.75f), radius = radius * 0.56f, center = center)
                drawCircle(color = InlayGold, radius = radius * 0.3f, center = center)
            }
        }
        // Beyond five checkers, only five are drawn, so the label adds the full count, for example
        // "7·9" for nine checkers on point 7.
        val label = if (magnitude > 5) "$point·$magnitude" else point.toString()
        BasicText(
            text = label,
            modifier = Modifier
                .align(if (top) Alignment.TopCenter else Alignment.BottomCenter)
                .fillMaxWidth(),
            style = TextStyle(
                color = design.labelInk,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            ),
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(minFontSize = 4.sp, maxFontSize = 9.sp, stepSize = 0.5.sp),
        )
    }
}

@Composable
private fun BackgammonDie(value: Int, modifier: Modifier) {
    val shape = RoundedCornerShape(6.dp)
    val dieBitmap = ImageBitmap.imageResource(R.drawable.backgammon_die)
    Canvas(
        modifier
            .shadow(2.dp, shape)
            .semantics { contentDescription = "Кость: $value" },
    ) {
        // The width sets both sides of the bitmap, so the die assumes a square modifier, as the
        // callers give it.
        val side = size.width.roundToInt().coerceAtLeast(1)
        drawImage(dieBitmap, dstOffset = IntOffset(0, 0), dstSize = IntSize(side, side))
        // Each pip is drawn as a pale highlight offset slightly downward and then a dark radial
        // gradient, so it looks recessed.
        fun pip(x: Float, y: Float) {
            val center = Offset(size.width * x, size.height * y)
            val radius = size.width * 0.075f
            drawCircle(Color(0xA0FFFDF4), radius = radius * 1.19f, center = center + Offset(0f, 0.5.dp.toPx()))
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Color(0xFF271E1A), Color(0xFF433026)),
                    center = center,
                    radius = radius,
                ),
                radius = radius,
                center = center,
            )
        }
        // Odd values get the centre pip, 2 and up get one diagonal, 4 and up get the other
        // diagonal, and 6 adds the middle pips on the left and right. For example, 5 gives the
        // centre plus four corners.
        if (value % 2 == 1) pip(0.5f, 0.5f)
        if (value >= 2) {
            pip(0.27f, 0.27f)
            pip(0.73f, 0.73f)
        }
        if (value >= 4) {
            pip(0.73f, 0.27f)
            pip(0.27f, 0.73f)
        }
        if (value == 6) {
            pip(0.27f, 0.5f)
            pip(0.73f, 0.5f)
        }
    }
}

private val boardLabel: @Composable (RowScope.() -> Unit) = {
  Text("Доска")
}
private val rollDiceLabel: @Composable (RowScope.() -> Unit) = {
  Text("Бросить кости")
}
private val bearOffLabel: @Composable (RowScope.() -> Unit) = {
  Text("Снять шашку")
}
