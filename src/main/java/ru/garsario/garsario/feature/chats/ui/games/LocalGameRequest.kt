package ru.garsario.garsario.feature.chats.ui.games

import androidx.compose.runtime.MutableState

// Runs one engine step against the current snapshot.
internal suspend fun requestLocalGame(
    engine: LocalGameEngine,
    kind: ChatGameKind,
    command: LocalGameCommand,
    snapshot: MutableState<String>,
): LocalGameResult = engine.request(
    kind,
    snapshot.value,
    command.action,
)
