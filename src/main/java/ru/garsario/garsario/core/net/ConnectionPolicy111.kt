/*
 * Derives the shown connection status from network, socket, session and probe evidence; rules are
 * checked in order and the first match wins.
 */
package ru.garsario.garsario.core.net

fun connectionStatus111(
    network: NetworkSnapshot111,
    socketConnected: Boolean?,
    sessionActive: Boolean,
    result: ProbeResult111?,
    consecutive: Int,
    failureAgeMs: Long,
    evidenceFresh: Boolean,
): NetStatus = when {
    network.present == false -> NetStatus.NoInternet
    network.captivePortal && (!evidenceFresh || result != ProbeResult111.Reachable) -> NetStatus.NoInternet
    sessionActive && socketConnected != true -> when {
        // Unknown socket or network presence counts as Online.
        socketConnected == null || network.present == null -> NetStatus.Online
        // Error states need fresh evidence, two or more consecutive failures and 15 s of failing:
        // Unreachable on a validated network with consecutive 2 and failureAgeMs 20000 gives
        // NoServer, but 10000 gives Reconnecting.
        evidenceFresh && consecutive >= 2 && failureAgeMs >= 15_000L && result == ProbeResult111.ServiceUnavailable ->
            NetStatus.ServiceUnavailable
        evidenceFresh && consecutive >= 2 && failureAgeMs >= 15_000L &&
            network.validated == true && result == ProbeResult111.Unreachable -> NetStatus.NoServer
        else -> NetStatus.Reconnecting
    }
    else -> NetStatus.Online
}
