package ru.garsario.garsario.core.calls.engine

import java.util.concurrent.CancellationException

import ru.garsario.garsario.app.nav.CallRoute

/**
 * Принимает входящий звонок: завершает предыдущий, выясняет, личная ли это
 * комната, и подключается, если другого активного звонка нет.
 */
internal suspend fun GroupCallEngine.joinAcceptedCall(
    roomId: String,
    direct: Boolean?,
    video: Boolean,
    callerName: String
) {
    finishPreviousCall(roomId)
    // A given direct flag skips the lookup; a failed lookup treats the room as not direct.
    val isDirect = direct ?: try {
        rooms.resolveDirect(roomId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        false
    }
    // Checked after the lookup, since another call may have become active while it suspended.
    if (active) return
    launchJoin(roomId, video, callerName, initiator = false, direct = isDirect)
    nav.open(CallRoute(roomId, callerName, video, true, isDirect))
}
