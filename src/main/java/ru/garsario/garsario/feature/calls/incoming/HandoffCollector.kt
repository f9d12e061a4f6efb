package ru.garsario.garsario.feature.calls.incoming

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.core.calls.IncomingCallHandoff

/** Приём передачи входящего звонка. На главном потоке сверяет, что передача
 *  всё ещё актуальна. Если звонок уже идёт — звонок уходит в ожидающие;
 *  иначе под замком промоция из ожидающих, и при `Ring` — сначала звонок,
 *  потом запись на диск и показ экрана. */
internal class HandoffCollector(
    private val calls: IncomingCalls,
) : FlowCollector<IncomingCallHandoff?> {
    override suspend fun emit(handoff: IncomingCallHandoff?) {
        // A null handoff carries no call, so it is dropped before switching to the main thread.
        handoff ?: return
        calls.onMain {
            // The handoff may have been replaced or cleared while waiting for the main thread, and
            // a stale one is ignored.
            if (calls.callApi.get().incomingHandoff.value != handoff) return@onMain
            if (calls.callApi.get().isActive()) {
                calls.offerWaitingOnMain(IncomingCall(handoff.roomId, handoff.callId, handoff.callerName, handoff.video, handoff.receivedAt, handoff.callerId))
            } else {
                val call = IncomingCall(handoff.roomId, handoff.callId, handoff.callerName, handoff.video, handoff.receivedAt, handoff.callerId)
                val offer = synchronized(calls.lock) {
                    // promoteWaiting rings only a call already waiting with the same room and
                    // receivedAt, and any other handoff comes back Ignored. Publishing under the
                    // same lock keeps observers from seeing a half-applied promotion.
                    val result = calls.funnel.promoteWaiting(call, calls.now()).also { calls.publishLocked() }
                    result
                }
                if (offer == IncomingFunnel.Offer.Ring) {
                    // The ringer starts before the save, so the save does not delay it.
                    calls.ringer.start()
                    calls.persist { calls.store.savePending(call) }
                    calls.presentUi()
                }
            }
        }
    }
}
