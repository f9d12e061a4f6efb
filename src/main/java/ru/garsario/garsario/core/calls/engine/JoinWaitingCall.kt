/*
 * Joins an accepted waiting call as non-initiator and opens its call screen.
 */
package ru.garsario.garsario.core.calls.engine

import ru.garsario.garsario.app.nav.CallRoute

/**
 * Пользователь принял ожидающий звонок — присоединяемся.
 */
internal suspend fun GroupCallEngine.joinWaitingCall(w: WaitingCall) {
    kotlinx.coroutines.delay(300)
    // Skip if a call became active during the 300 ms pause.
    if (active) return
    val direct = rooms.isDirect(w.roomId)
    launchJoin(w.roomId, w.video, w.callerName, initiator = false, direct = direct)
    nav.open(CallRoute(w.roomId, w.callerName, w.video, true, direct))
}
