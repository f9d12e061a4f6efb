/*
 * Renders the in-chat mini-games bottom sheet. It shows either the list of game kinds and existing
 * parties for a chat, or a single open party with its status, players, lobby actions and board.
 * ChatGamesSheet collects ChatGamesViewModel state and keeps vm.observe running while the screen
 * is started. It chooses the list view or Party depending on whether state.party is set. Party
 * objects arrive as JSON and are read through the kind, playerIds and playerLabel helpers plus
 * text and number lookups. User actions are sent back as named calls to act ("join", "leave",
 * "moves", "resign"), and GameBoard sends moves to the board composable for each kind.
 */
package ru.garsario.garsario.feature.chats.ui.games

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.R
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.ModalBottomSheet
import androidx.compose.foundation.layout.RowScope

/**
 * Draws a two-dice icon on a 26dp canvas: a stroked front die with four pips, tilted -15 degrees,
 * and a filled back die with three grey pips, tilted 13 degrees.
 */
@Composable
fun GameDiceIcon(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(26.dp)) {
        // unit is the edge of each die, 58% of the smaller canvas side, so on 26dp it is about
        // 15.1dp. Its corner radius is 24% of that, about 3.6dp.
        val unit = size.minDimension * 0.58f
        val radius = CornerRadius(unit * 0.24f)
        // The front die spans 0.12u to 1.12u horizontally, and the rotation pivot (0.62u, 0.72u)
        // sits on its vertical centre line, slightly below its middle.
        withTransform({ rotate(-15f, Offset(unit * 0.62f, unit * 0.72f)) }) {
            val origin = Offset(unit * 0.12f, unit * 0.10f)
            drawRoundRect(color, origin, Size(unit, unit), radius, Stroke(1.65.dp.toPx()))
            // Pip offsets are fractions of the die edge, scaled by unit and added to origin. For
            // example, (0.27, 0.27) lands 0.27u right of and below the die's top-left corner.
            listOf(
                Offset(0.27f, 0.27f), Offset(0.27f, 0.73f),
                Offset(0.73f, 0.27f), Offset(0.73f, 0.73f),
            ).forEach { x -> drawCircle(color, unit * 0.08f, origin + x * unit) }
        }
        // The back die turns about a pivot at 69% / 68% of the canvas width and height, so it
        // tilts independently of the front die.
        val back = Offset(size.width * 0.69f, size.height * 0.68f)
        withTransform({ rotate(13f, back) }) {
            // The origin is chosen so the die spans W-1.07u to W-0.07u horizontally and H-1.03u to
            // H-0.03u vertically. This keeps it just inside the bottom-right corner before
            // rotation.
            val origin = Offset(size.width - unit * 1.07f, size.height - unit * 1.03f)
            // This die is filled with no stroke, so its pips are drawn in a fixed grey to stay
            // visible on the solid face. The three diagonal offsets make a three-face.
            drawRoundRect(color, origin, Size(unit, unit), radius)
            listOf(Offset(0.26f, 0.30f), Offset(0.50f, 0.50f), Offset(0.74f, 0.70f)).forEach { x ->
                drawCircle(Color(0xFF727477), unit * 0.09f, origin + x * unit, blendMode = BlendMode.SrcOver)
            }
        }
    }
}

/**
 * Background texture for a kind's tile thumbnail. Gomoku uses the notebook texture and every other
 * kind uses walnut. The exhaustive when means a new ChatGameKind entry will not compile until it
 * gets a branch here.
 */
val ChatGameKind.texture: Int
    get() = when (this) {
        ChatGameKind.Gomoku -> R.drawable.game_notebook_fiber
        ChatGameKind.Backgammon, ChatGameKind.ShortBackgammon,
        ChatGameKind.Chess, ChatGameKind.RussianCheckers -> R.drawable.game_smoked_walnut
    }

/**
 * Colour of the kind's glyph, drawn over the texture in GameTile. The dark blue for Gomoku
 * contrasts with the light notebook texture, and the light colours contrast with walnut.
 */
private val ChatGameKind.tint: Color
    get() = when (this) {
        ChatGameKind.Gomoku -> Color(0xFF263568)
        ChatGameKind.Backgammon -> Color(0xFFFFE0B2)
        ChatGameKind.ShortBackgammon -> Color(0xFFFBD4B9)
        ChatGameKind.Chess -> Color(0xFFFFE6C4)
        ChatGameKind.RussianCheckers -> Color(0xFFCAF4DB)
    }

/**
 * Matches the "kind" field against each entry's wire value. It yields null when the field is
 * missing or unknown, and callers then treat the object as having no playable kind.
 */
private fun JsonObject.kind(): ChatGameKind? =
    ChatGameKind.entries.firstOrNull { it.wire == text("kind") }

/**
 * Returns the string entries of "playerIds" in order. A missing or non-array field yields an empty
 * list, and non-string elements are dropped.
 */
private fun JsonObject.playerIds(): List<String> =
    ((this["playerIds"] as? JsonArray) ?: emptyList())
        .filterIsInstance<JsonPrimitive>()
        .filter { it.isString }
        .map { it.content }

/**
 * Builds a player's display name. The viewer's own seat is always "Вы". Otherwise the id at that
 * seat is looked up among "players" and that entry's non-blank name is used. Failing that, the
 * label is the 1-based seat, so index 1 becomes "Игрок 2".
 */
private fun JsonObject.playerLabel(index: Int): String {
    if (index == number("viewerIndex")) return "Вы"
    val id = playerIds().getOrNull(index)
    return objects("players").firstOrNull { it.text("id") == id }
        ?.text("name")
        ?.takeIf { it.isNotBlank() }
        ?: "Игрок ${index + 1}"
}

/**
 * The view model is keyed by chat id, so each chat gets its own ChatGamesViewModel instance within
 * the owning store.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatGamesSheet(
    chatId: String,
    myId: String?,
    chatTitle: String,
    direct: Boolean,
    canCall: Boolean,
    onInvite: (String) -> Unit,
    onClose: () -> Unit,
    vm: ChatGamesViewModel = hiltViewModel(key = "chat-games:$chatId"),
) {
    // True while the local bot game is shown; it replaces the whole sheet.
    var localGame by rememberSaveable(chatId) { mutableStateOf(false) }
    // Returning early swaps the entire sheet for the bot game. The saveable flag survives
    // configuration changes and is reset when chatId changes.
    if (localGame) {
        LocalGameSheet(onBack = { localGame = false }, onClose = onClose)
        return
    }
    val state by vm.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // repeatOnLifecycle runs observe only while the owner is at least STARTED, cancels it on stop
    // and restarts it on start. The effect relaunches if vm, chatId or the lifecycle owner
    // changes.
    LaunchedEffect(vm, chatId, lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { vm.observe(chatId) }
    }
    val party = state.party
    val activeKind = party?.kind()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Sheet drag gestures are disabled while a party is open, so swiping over the board cannot
    // dismiss the sheet. The background colour follows the active kind.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        sheetGesturesEnabled = party == null,
        containerColor = gameRoomBackground(activeKind),
        contentColor = Color(0xFFF0F5FF),
        tonalElevation = 0.dp,
        dragHandle = null,
        expand = false,
    ) {
        GameRoomSurface(kind = activeKind, modifier = Modifier.fillMaxWidth()) {
            // Only an open party fills the available height. The game list wraps its content
            // instead.
            Column(
                modifier = Modifier
                    .then(if (party != null) Modifier.fillMaxHeight() else Modifier)
                    .fillMaxWidth()
                    .padding(start = 18.dp, top = 10.dp, end = 18.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Back is offered only inside a party, where it calls vm.back, and is disabled
                // while a request is posting. The title falls back to the generic label when no
                // kind is active.
                GameRoomHeader(
                    title = activeKind?.label ?: "Мини-игры",
                    onBack = if (party == null) null else vm::back,
                    onClose = onClose,
                    backEnabled = !state.posting,
                )
                // Shows the error banner when state.error is set. OK calls clearError, which is
                // expected to remove the banner through a state update.
                state.error?.let { message ->
                    Surface(
                        shape = RoundedCornerShape(15.dp),
                        color = MaterialTheme.colorScheme.errorContainer,
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                message,
                                Modifier.weight(1f),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            TextButton(onClick = vm::clearError) { Text("OK") }
                        }
                    }
                }
                // The indeterminate bar appears while loading or posting. Otherwise a fixed spacer
                // keeps the header separated from the content.
                if (state.loading || state.posting) {
                    LinearProgressIndicator(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 5.dp),
                    )
                } else {
                    Spacer(Modifier.height(10.dp))
                }
                val activeParty = party
                if (activeParty != null && activeKind != null) {
                    val playerIds = activeParty.playerIds()
                    val viewer = activeParty.number("viewerIndex")
                    val status = activeParty.text("status")
                    // Only a seated, still-playing viewer counts. For example, with playerIds
                    // ["a","b"], viewerIndex 0, myId "a" and status "active", this is true. With
                    // status "finished", or viewerIndex 1, it is false.
                    val viewerIsActive = viewer != null &&
                        playerIds.getOrNull(viewer) == myId &&
                        status in setOf("waiting", "active") &&
                        myId != null
                    // The call panel needs calling to be allowed, an active viewer and at least
                    // one other seat. The targets are every player id except the viewer's own.
                    if (canCall && viewerIsActive && playerIds.size > 1) {
                        GameCallPanel(
                            calls = vm.calls,
                            chatId = chatId,
                            chatTitle = chatTitle,
                            isDirect = direct,
                            targetIds = playerIds.filterNot { it == myId },
                        )
                        Spacer(Modifier.height(10.dp))
                    }
                    // The party panel scrolls within the remaining height.
                    Box(
                        Modifier
                            .weight(1f, fill = false)
                            .verticalScroll(rememberScrollState()),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Party controls are disabled while a request is posting and whenever the
                        // games service is not available.
                        Party(
                            party = activeParty,
                            kind = activeKind,
                            myId = myId,
                            busy = state.posting || !state.available,
                            invite = onInvite,
                            act = vm::action,
                        )
                    }
                } else {
                    Column(
                        Modifier
                            .weight(1f, fill = false)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // Sets the saveable flag, so the next recomposition returns early into
                        // LocalGameSheet.
                        OutlinedButton(
                            onClick = { localGame = true },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("Играть с игровым ботом")
                        }
                        Spacer(Modifier.height(9.dp))
                        // Tiles follow ChatGameKind declaration order, not the order of
                        // state.kinds. Kinds absent from state.kinds are not offered.
                        ChatGameKind.entries.filter { state.kinds.contains(it) }.forEach { kind ->
                            GameTile(
                                kind = kind,
                                secondary = kind.description,
                                enabled = state.available && !state.posting,
                                onClick = { vm.create(kind) },
                            )
                            Spacer(Modifier.height(9.dp))
                        }
                        if (state.games.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "Партии в этом чате",
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Spacer(Modifier.height(8.dp))
                            // Entries with an unknown kind or no id are skipped, because a tile
                            // could neither be drawn nor opened without them.
                            state.games.forEach { game ->
                                val kind = game.kind()
                                val id = game.text("id")
                                if (kind != null && id != null) {
                                    val status = game.text("status")
                                    // Waiting parties show filled seats over maximum, for example
                                    // "2 / 4". Active ones say "Ваш ход" only when viewerIndex is
                                    // present and equals turnIndex. "cancelled" has its own text,
                                    // and any other status, including a missing one, reads as
                                    // finished.
                                    val summary = when (status) {
                                        "waiting" ->
                                            "Ожидает игроков · ${game.playerIds().size} / ${game.number("maxPlayers")}"
                                        "active" ->
                                            if (game.number("viewerIndex") != null &&
                                                game.number("viewerIndex") == game.number("turnIndex")
                                            ) "Ваш ход" else "Идёт партия"
                                        "cancelled" -> "Отменена"
                                        else -> "Завершена"
                                    }
                                    GameTile(
                                        kind = kind,
                                        secondary = summary,
                                        enabled = !state.posting && state.available,
                                        onClick = { vm.open(id) },
                                    )
                                    Spacer(Modifier.height(7.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A clickable row showing a textured thumbnail with the kind's glyph, the label, a secondary line
 * and an arrow. When enabled is false, the click is ignored.
 */
@Composable
private fun GameTile(kind: ChatGameKind, secondary: String, enabled: Boolean, onClick: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 70.dp)
            .clip(RoundedCornerShape(17.dp))
            .background(colorScheme.surfaceContainerLow)
            .border(1.dp, colorScheme.outlineVariant.copy(alpha = 0.55f), RoundedCornerShape(17.dp))
            .clickable(enabled, onClick = onClick)
            .padding(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(51.dp)
                .clip(RoundedCornerShape(13.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(kind.texture),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            Text(
                kind.glyph,
                color = kind.tint,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                kind.label,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                secondary,
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Icon(
            imageVector = XionIcons.ArrowForward,
            contentDescription = null,
            modifier = Modifier.padding(horizontal = 4.dp),
            tint = colorScheme.primary,
        )
    }
}

/**
 * Renders one party: a status card with a title and player chips, then lobby buttons, the board or
 * a progress bar depending on status. It also shows a resign confirmation dialog. Every change
 * goes out through act with an action name and an optional JSON payload.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Party(
    party: JsonObject,
    kind: ChatGameKind,
    myId: String?,
    busy: Boolean,
    invite: (String) -> Unit,
    act: (String, JsonObject?) -> Unit,
) {
    val players = party.playerIds()
    val viewer = party.number("viewerIndex")
    val status = party.text("status")
    val waiting = status == "waiting"
    val active = status == "active"
    // A party without "maxPlayers" is treated as two-seat, which affects both the seat count and
    // whether the join button shows.
    val maxPlayers = party.number("maxPlayers") ?: 2
    val turnIndex = party.number("turnIndex")
    val winner = party.number("winnerIndex")
    val board = party["board"] as? JsonObject
    // The first matching branch wins. Waiting and active states come first. Among finished
    // parties, "revision_limit" and resignation are checked before the winner. For example,
    // finishReason "resigned" with resignedIndex 1 shows seat 1's label with "выход из партии"
    // even if winnerIndex is set. With none of these, the text is a draw.
    val title = when {
        waiting -> "Ожидает игроков · ${players.size} / $maxPlayers"
        active && viewer != null && turnIndex == viewer -> "Ваш ход"
        active && turnIndex != null -> "Ходит ${party.playerLabel(turnIndex)}"
        active -> "Партия идёт"
        status == "cancelled" -> "Партия отменена"
        party.text("finishReason") == "revision_limit" -> "Достигнут предел ходов"
        party.text("finishReason") == "resigned" && party.number("resignedIndex") != null ->
            "${party.playerLabel(requireNotNull(party.number("resignedIndex")))} · выход из партии"
        winner != null && viewer == winner -> "Вы победили!"
        winner != null -> "Победа · ${party.playerLabel(winner)}"
        else -> "Ничья"
    }
    // The confirmation flag is keyed to the party id, so opening a different party never inherits
    // an open resign dialog.
    var confirmResign by remember(party.text("id")) { mutableStateOf(false) }
    val colorScheme = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        val statusShape = RoundedCornerShape(16.dp)
        Column(
            Modifier
                .fillMaxWidth()
                .clip(statusShape)
                .background(
                    Brush.horizontalGradient(
                        listOf(colorScheme.primaryContainer, colorScheme.surfaceContainerHigh),
                    ),
                )
                .border(1.dp, colorScheme.outlineVariant, statusShape)
                .padding(13.dp),
        ) {
            Text(
                title,
                color = colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(7.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One chip per seat. The dot is highlighted only for the seat whose turn it is,
                // and only while the party is active.
                players.indices.forEach { index ->
                    val isCurrentTurn = active && turnIndex == index
                    Row(
                        Modifier
                            .background(
                                colorScheme.surface.copy(alpha = 0.56f),
                                CircleShape,
                            )
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier
                                .size(6.dp)
                                .background(
                                    if (isCurrentTurn) colorScheme.primary else colorScheme.outline,
                                    CircleShape,
                                ),
                        )
                        Spacer(Modifier.width(7.dp))
                        Text(
                            party.playerLabel(index),
                            color = colorScheme.onPrimaryContainer,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        // In the lobby, join appears only for a non-participant when seats remain (1 / 2 shows it,
        // 2 / 2 hides it). Invite appears only for the host, and leave appears for anyone seated.
        if (waiting) {
            if (viewer == null && players.size < maxPlayers) {
                Button(
                    onClick = { act("join", null) },
                    Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) { Text("Присоединиться") }
            }
            if (myId != null && party.text("hostUserId") == myId) {
                OutlinedButton(
                    onClick = { invite(kind.label) },
                    Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) { Text("Пригласить участника") }
            }
            if (viewer != null) {
                TextButton(onClick = { act("leave", null) }, enabled = !busy) {
                    Text("Выйти из лобби")
                }
            }
        } else if (board != null) {
            // Each move produced by the board is sent as a "moves" action with the board's JSON
            // payload.
            GameBoard(kind, party, busy) { act("moves", it) }
            // Resigning is offered only to a seated viewer during an active party, and it first
            // opens the confirmation dialog.
            if (active && viewer != null) {
                TextButton(onClick = { confirmResign = true }, enabled = !busy) {
                    Text("Сдаться")
                }
            }
        } else if (active) {
            // An active party whose board has not arrived yet shows an indeterminate bar instead.
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }

    // The flag is cleared before act("resign") is called, so the dialog closes even while the
    // request is still in flight.
    if (confirmResign) {
        AlertDialog(
            onDismissRequest = { confirmResign = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmResign = false
                        act("resign", null)
                    },
                ) { Text("Сдаться") }
            },
            dismissButton = {
                TextButton(onClick = { confirmResign = false }) { Text("Продолжить") }
            },
            title = { Text("Выйти из партии?") },
            text = { Text("Партия завершится поражением для вас.") },
        )
    }
}

/**
 * Routes a party to the board for its kind. ShortBackgammon reuses BackgammonTable with true
 * passed as the extra fourth argument.
 */
@Composable
fun GameBoard(
    kind: ChatGameKind,
    party: JsonObject,
    busy: Boolean,
    onMove: (JsonObject) -> Unit,
) {
    when (kind) {
        ChatGameKind.Gomoku -> NotebookBoard(party, busy, onMove)
        ChatGameKind.Backgammon -> BackgammonTable(party, busy, onMove)
        ChatGameKind.ShortBackgammon -> BackgammonTable(party, busy, onMove, true)
        ChatGameKind.Chess -> ChessBoard(party, busy, onMove)
        ChatGameKind.RussianCheckers -> RussianCheckersBoard(party, busy, onMove)
    }
}

/**
 * Reusable label slots. The RowScope receiver matches the content slot of Material buttons, while
 * the plain composable lambdas below fit the AlertDialog title and text slots.
 */
private val refreshLabel: @Composable (RowScope.() -> Unit) = {
  Text("Обновить")
}
private val joinLabel: @Composable (RowScope.() -> Unit) = {
  Text("Присоединиться")
}
private val leaveLobbyLabel: @Composable (RowScope.() -> Unit) = {
  Text("Покинуть лобби")
}
private val surrenderLabel: @Composable (RowScope.() -> Unit) = {
  Text("Сдаться")
}
private val continueGameLabel: @Composable (RowScope.() -> Unit) = {
  Text("Продолжить игру")
}
private val surrenderConfirmLabel: @Composable (RowScope.() -> Unit) = {
  Text("Сдаться")
}
private val surrenderDialogTitle: @Composable (() -> Unit) = {
  Text("Сдаться?")
}
private val surrenderDialogText: @Composable (() -> Unit) = {
  Text("Вы покинете текущую партию.")
}
private val inviteChatPlayersLabel: @Composable (RowScope.() -> Unit) = {
  Text("Позвать игроков в чате")
}
private val playOnOneDeviceLabel: @Composable (RowScope.() -> Unit) = {
  Text("Играть на одном телефоне")
}
