package ru.garsario.garsario.feature.statuses.ui.record

import kotlinx.coroutines.CompletableDeferred

/** `true` — сессия стартовала; `false` — нет. */
private suspend fun CompletableDeferred<Boolean>.awaitStarted(): Boolean = await()
