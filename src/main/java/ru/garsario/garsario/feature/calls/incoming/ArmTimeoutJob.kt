package ru.garsario.garsario.feature.calls.incoming

import kotlinx.coroutines.delay

/** Waits out the remaining ring time, then reports the timeout for [call]. */
internal suspend fun IncomingCalls.armTimeoutJob(left: Long, call: IncomingCall) {
    // If the job is cancelled during the delay, onTimeout never runs. A zero or negative left
    // fires at once.
    delay(left)
    onTimeout(call)
}
