/*
 * Hosts offline two-player games on one phone inside a bottom sheet: first a list of game kinds,
 * then the chosen game driven by a local engine. The sheet saves only the chosen kind's wire
 * string and a round counter, so the choice survives recreation and a counter bump recreates the
 * round. Each round sends commands to the engine one at a time through a single pending slot,
 * keeps the returned snapshot and party JSON, and shows errors with an optional retry. Board
 * actions come back through submit, which refuses them while a command runs or a retry is
 * outstanding.
 */
package ru.garsario.garsario.feature.chats.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import android.util.Log
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.ui.motion.ModalBottomSheet as GlassModalBottomSheet
import kotlin.coroutines.resume

private val restartLabel: @Composable (RowScope.() -> Unit) = {
  Text("Начать заново")
}
private val retryLabel: @Composable (RowScope.() -> Unit) = {
  Text("Повторить")
}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun LocalGameSheet(
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    // Stored as the wire string; a value that matches no entry yields a null kind below, which
    // shows the game list.
    var selectedWire by rememberSaveable { mutableStateOf<String?>(null) }
    // Bumped by the restart button; it is part of the key around the round, so each increment
    // starts a fresh round.
    var round by rememberSaveable { mutableStateOf(0) }
    val kind = ChatGameKind.entries.firstOrNull { it.wire == selectedWire }
    // Inside a game, back returns to the list by clearing the choice; on the list it goes to the
    // caller's onBack.
    val back: () -> Unit = if (kind != null) { { selectedWire = null } } else onBack
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Sheet drag gestures are on only for the list, so drags inside a game do not move the sheet.
    GlassModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        sheetGesturesEnabled = kind == null,
        containerColor = gameRoomBackground(kind),
        contentColor = Color(0xFFF0F5FF),
        tonalElevation = 0.dp,
        dragHandle = null,
    ) {
        GameRoomSurface(kind = kind, modifier = Modifier.fillMaxWidth()) {
            // Inside a game the column takes the full height, so the round box below can claim the
            // remaining space with weight(1f).
            Column(
                modifier = (if (kind != null) Modifier.fillMaxHeight() else Modifier)
                    .fillMaxWidth()
                    .padding(start = 18.dp, top = 10.dp, end = 18.dp, bottom = 20.dp),
            ) {
                GameRoomHeader(
                    title = kind?.label ?: "Игры вдвоём",
                    onBack = back,
                    onClose = onClose,
                )
                if (kind == null) {
                    // weight with fill = false lets the list shrink to its content, yet scroll
                    // when it is taller than the sheet.
                    Column(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(9.dp),
                    ) {
                        Text(
                            text = "На одном телефоне",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        for (choice in ChatGameKind.entries) {
                            Surface(
                                onClick = { selectedWire = choice.wire },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(17.dp),
                                color = MaterialTheme.colorScheme.surfaceContainerLow,
                            ) {
                                Row(
                                    modifier = Modifier
                                        .heightIn(min = 70.dp)
                                        .padding(12.dp),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(choice.glyph, style = MaterialTheme.typography.titleLarge)
                                    Column {
                                        Text(
                                            choice.label,
                                            style = MaterialTheme.typography.titleMedium,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                        Text(
                                            choice.description,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState()),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // A change of kind or round discards the composed round, its remembered
                        // state and its engine, which the DisposableEffect in LocalGameRound
                        // closes.
                        key(kind.wire, round) {
                            LocalGameRound(kind = kind, onRestart = { round++ })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Runs one round against a LocalGameEngine that is created per context and closed when the round
 * leaves composition. pending holds at most one command. The LaunchedEffect keyed on that command
 * runs it with a 10 000 ms timeout, stores the new snapshot and party, and then clears pending,
 * which hides the progress bar and unlocks input. The first command is the default
 * LocalGameCommand() set at start. The saveable snapshot goes with every command, so after
 * recreation the first command receives the last saved snapshot while party starts again as null.
 */
@Composable
private fun LocalGameRound(kind: ChatGameKind, onRestart: () -> Unit) {
    val context = LocalContext.current
    val engine = remember(context) { LocalGameEngine(context) }
    DisposableEffect(engine) { onDispose(engine::close) }
    var snapshot by rememberSaveable { mutableStateOf<String?>(null) }
    var party by remember { mutableStateOf<JsonObject?>(null) }
    var problem by remember { mutableStateOf<LocalGameProblem?>(null) }
    var pending by remember { mutableStateOf<LocalGameCommand?>(LocalGameCommand()) }
    // Read once into a local, so the effect key, the progress bar and the busy flag all see the
    // same command in this composition.
    val command = pending
    LaunchedEffect(engine, command) {
        // After each run pending returns to null, which relaunches this effect with nothing to do;
        // that null step also lets a retry of the same command object change the key and restart
        // the effect.
        if (command == null) return@LaunchedEffect
        try {
            // 10_000 ms is ten seconds for the engine to answer; on expiry the block is cancelled
            // with TimeoutCancellationException.
            val result = withTimeout(10_000) {
                localGameResult(engine, kind, command, snapshot)
            }
            // Stops here if the effect was cancelled meanwhile, so a result never lands in the
            // state of a round that was dropped or whose key changed.
            ensureActive()
            snapshot = result.snapshot
            party = result.party
        } catch (_: TimeoutCancellationException) {
            // On timeout the engine is closed and the same command is kept as the retry.
            engine.close()
            problem = LocalGameProblem("Игра не ответила вовремя.", command)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: LocalGameRejected) {
            // A rejection offers a retry only while no party has arrived yet, that is, when
            // loading failed; a rejected move just shows the message and leaves play open.
            problem = LocalGameProblem(failure.message.orEmpty(), if (party != null) null else command)
        } catch (failure: Exception) {
            // Other failures are logged, the engine is closed, and the command is kept for a
            // retry.
            Log.w("HeonLocalGame", "Offline engine failed", failure)
            engine.close()
            problem = LocalGameProblem("Не удалось загрузить или обновить игру.", command)
        }
        pending = null
    }

    // Sends a board action unless a command is still running or a retryable problem is waiting; a
    // message-only problem is cleared by the new action.
    fun submit(action: JsonObject) {
        if (pending != null) return
        if (problem?.retry != null) return
        problem = null
        pending = LocalGameCommand(action)
    }

    val current = party
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (command != null) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        if (problem != null) {
            val active = problem!!
            Surface(
                shape = RoundedCornerShape(15.dp),
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        active.message,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The retry button appears only for problems that carry a command; the click
                    // re-checks pending, so a second tap cannot queue another run.
                    active.retry?.let { retry ->
                        TextButton(
                            onClick = {
                                if (pending == null) {
                                    problem = null
                                    pending = retry
                                }
                            },
                            enabled = command == null,
                        ) { Text("Повторить") }
                    }
                }
            }
        }
        val board = current?.get("board") as? JsonObject
        // Undo is offered only in Gomoku, and only while the party is active or has ended with
        // reason completed; with an undo request on the board, the status line asks for
        // confirmation.
        val undoable = kind == ChatGameKind.Gomoku &&
            current != null &&
            (
                current.text("status") == "active" ||
                    current.text("finishReason") == "completed"
                )
        val undoPending = undoable && board?.get("undoRequest") is JsonObject
        if (current != null) {
            val active = current.text("status") == "active"
            val turnIndex = current.number("turnIndex")
            val winnerIndex = current.number("winnerIndex")
            // There are always two names, one per player index; localPlayerName supplies the
            // fallback.
            val names = List(2) { index -> localPlayerName(current, index) }
            Text(
                names.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
            // Order matters: an undo request overrides the turn line, a winner is checked before
            // the revision-limit message, and every other finished state reads as a draw.
            Text(
                when {
                    undoPending -> "Подтвердить отмену · ${names[current.number("viewerIndex") ?: 0]}"
                    active && turnIndex != null -> "Ходит ${names[turnIndex]}"
                    winnerIndex != null -> "Победа · ${names[winnerIndex]}"
                    current.text("finishReason") == "revision_limit" -> "Достигнут предел ходов"
                    else -> "Ничья"
                },
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // The board counts as busy while a command runs or a retryable problem waits, which
            // matches the checks in submit.
            GameBoard(
                kind = kind,
                party = current,
                onMove = { action ->
                    // Ignore moves made against a party state that has since been replaced.
                    if (party === current && (active || undoable)) submit(action)
                },
                busy = command != null || problem?.retry != null,
            )
        }
        // Restart bumps the round counter in LocalGameSheet; it sends no command to the engine.
        TextButton(onClick = onRestart) { Text("Начать заново", color = Color(0xFFEDF2FF)) }
    }
}

/**
 * Looks up the player id at this index in playerIds, then that player's name in players; a missing
 * or blank name falls back to a numbered label, e.g. index 1 gives "Игрок 2".
 */
private fun localPlayerName(party: JsonObject, index: Int): String {
    val id = ((party["playerIds"] as? JsonArray)?.getOrNull(index) as? JsonPrimitive)?.content
    return party.objects("players")
        .firstOrNull { it.text("id") == id }
        ?.text("name")
        ?.takeIf { it.isNotBlank() }
        ?: "Игрок ${index + 1}"
}

private const val LOCAL_ENGINE_ASSET = "games/heon-hotseat.js"
private const val LOCAL_ENGINE_PAGE =
    "<!doctype html><meta charset=utf-8><meta http-equiv=Content-Security-Policy content=" +
        "\"default-src 'none'; base-uri 'none'; form-action 'none'\">"
private const val MAX_LOCAL_SNAPSHOT_CHARS = 96 * 1024

private suspend fun WebView.evaluate(script: String): String =
    suspendCancellableCoroutine { continuation ->
        evaluateJavascript(script) { raw ->
            if (continuation.isActive) continuation.resume(raw ?: "null")
        }
    }

// JSON string literal with every character from 0x7F upwards written as a \uXXXX escape.
private fun localJsString(value: String): String =
    buildString {
        for (character in JsonPrimitive(value).toString()) {
            if (character.code < 0x7F) append(character)
            else append("\\u").append(character.code.toString(16).padStart(4, '0'))
        }
    }
