package ru.garsario.garsario.feature.calls.incoming

import kotlinx.coroutines.delay

/** Polls every 200 ms until the socket reports connected. */
internal suspend fun IncomingCalls.waitForSocket() {
    // Loops while disconnected and ends only on connect or cancellation.
    while (!socket.isConnected) delay(200)
}
