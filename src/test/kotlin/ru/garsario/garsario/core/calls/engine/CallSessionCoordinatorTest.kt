/*
 * Three coordinators, each built by callDevice, talk through an in-memory Relay that stands in for
 * the room server. All of them run on one virtual clock, so advanceTimeBy moves every device
 * together. A device's signaling passes outgoing events straight to Relay.handle and reads
 * incoming ones from its own SharedFlow, which the relay fills. In the test, a calls b in room1,
 * then c calls a in room2; that call is offered to a as a waiting call, accepted, and then swapped
 * back.
 */
package ru.garsario.garsario.core.calls.engine

import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.testing.callDevice

/**
 * Call waiting: a third device calls one already talking, through the coordinator and its engine; the
 * room server is a small relay of the `call:*` events (room join, peer list, signal relay, leave).
 */
@OptIn(ExperimentalCoroutinesApi::class)
class CallSessionCoordinatorTest {
    private class Relay {
        /**
         * There is one flow per device name, added by device(); getValue in send throws for any
         * name that was never added.
         */
        val sockets = HashMap<String, MutableSharedFlow<SocketEvent>>()
        /**
         * Members are kept in join order, and because this is a set a repeated join adds no
         * duplicate.
         */
        val rooms = HashMap<String, LinkedHashSet<String>>()

        fun send(to: String, name: String, data: JsonObject) {
            sockets.getValue(to).tryEmit(SocketEvent(name, data))
        }

        fun handle(from: String, name: String, data: JsonObject) {
            // Events that carry no room string are dropped.
            val room = (data["room"] as? JsonPrimitive)?.content ?: return
            val members = rooms.getOrPut(room) { LinkedHashSet() }
            when (name) {
                "call:join", "call:join-selected" -> {
                    // The others are taken before the joiner is added: when b joins room1 after a,
                    // b gets peers [a] and a gets peer-joined for b.
                    val others = members.filter { it != from }
                    members += from
                    send(from, "call:peers", buildJsonObject {
                        // The call id is derived from the room, so room2 gives c-room2, which is
                        // the id the test later passes to offerWaitingCall.
                        put("room", room); put("callId", "c-$room")
                        put("peers", JsonArray(others.map { buildJsonObject { put("userId", it); put("name", it.uppercase()) } }))
                    })
                    others.forEach { send(it, "call:peer-joined", buildJsonObject { put("room", room); put("userId", from) }) }
                }
                "call:signal" -> {
                    // The target comes from the sender's to field, while from is set by the relay
                    // rather than by the sender.
                    val to = (data["to"] as JsonPrimitive).content
                    send(to, "call:signal", buildJsonObject { put("room", room); put("from", from); put("data", data["data"]!!) })
                }
                "call:leave" -> {
                    // The leaver is removed before the notice goes out, so it is not told of its
                    // own leave.
                    members -= from
                    members.forEach { send(it, "call:peer-left", buildJsonObject { put("room", room); put("userId", from) }) }
                }
            }
        }
    }

    private val relay = Relay()
    private val dir: File = kotlin.io.path.createTempDirectory("calls").toFile()

    @After
    fun removeLogs() {
        dir.deleteRecursively()
    }

    private fun TestScope.device(me: String): CallSessionCoordinator {
        // Each device gets its own dispatcher over the shared testScheduler, so all devices
        // advance in step with the test's virtual time.
        val dispatcher = StandardTestDispatcher(testScheduler)
        val socket = MutableSharedFlow<SocketEvent>(extraBufferCapacity = 64).also { relay.sockets[me] = it }
        val signaling = object : CallSignaling {
            override val events: Flow<SocketEvent> = socket
            override val connected = true
            override fun emit(event: String, data: JsonObject) = relay.handle(me, event, data)
            override fun dropBuffered(event: String) = Unit
        }
        // Device coroutines go to backgroundScope, which is cancelled when runTest ends, and the
        // clock reads the scheduler's virtual time.
        return callDevice(me, signaling, backgroundScope, dispatcher, dir) { testScheduler.currentTime }
    }

    /** [a] calls [b] in room1 and [b] answers. */
    private fun TestScope.talk(a: CallSessionCoordinator, b: CallSessionCoordinator) {
        a.startCall("room1", "B", video = false, direct = true)
        // One virtual second lets the join and the peer list pass through the relay before the
        // check.
        advanceTimeBy(1_000); runCurrent()
        assertTrue(a.summary.value.active)
        b.acceptIncoming("room1", "A", video = false, direct = true)
        advanceTimeBy(3_000); runCurrent()
    }

    @Test
    fun acceptingAWaitingCallHoldsTheFirstAndSwapBringsItBack() = runTest {
        val a = device("a")
        val b = device("b")
        val c = device("c")
        talk(a, b)
        // c calls a while a is still talking; the waiting call is then offered to a directly
        // below.
        c.startCall("room2", "A", video = false, direct = true)
        advanceTimeBy(1_000); runCurrent()

        var offered: Boolean? = null
        // The callback reports whether a took the offer; the call id and caller name match what
        // the relay produces for room2 and c.
        a.offerWaitingCall("room2", "c-room2", "C", false, "c", 0L) { offered = it }
        assertEquals(true, offered)
        assertEquals("room2", a.state.value.waitingCall?.roomId)

        // Accepting makes room2 the talking call and keeps room1 as the held call.
        a.acceptWaiting()
        advanceTimeBy(3_000); runCurrent()
        assertEquals("room2", a.state.value.roomId)
        assertEquals(CallPhase.Talking, a.state.value.phase)
        assertEquals("room1", a.state.value.heldCall?.roomId)

        // Swapping reverses the two calls, so room1 is active again and room2 is held.
        a.swapHeldCall()
        advanceTimeBy(2_000); runCurrent()
        assertEquals("room1", a.state.value.roomId)
        assertEquals("room2", a.state.value.heldCall?.roomId)
    }
}
