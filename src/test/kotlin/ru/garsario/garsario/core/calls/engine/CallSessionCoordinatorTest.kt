package ru.garsario.garsario.core.calls.engine

import java.io.File
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.garsario.garsario.app.nav.NavRequests
import ru.garsario.garsario.core.calls.log.CallLog
import ru.garsario.garsario.core.net.NetKind
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.storage.AudioRoutePref
import ru.garsario.garsario.stubs.StubRtcBackend

/**
 * Two devices call each other through the coordinator and its engine; the room server is a small
 * relay of the `call:*` events (room join, peer list, signal relay, leave).
 */
@OptIn(ExperimentalCoroutinesApi::class)
class CallSessionCoordinatorTest {
    private class Relay {
        val sockets = HashMap<String, MutableSharedFlow<SocketEvent>>()
        val rooms = HashMap<String, LinkedHashSet<String>>()

        fun send(to: String, name: String, data: JsonObject) {
            sockets.getValue(to).tryEmit(SocketEvent(name, data))
        }

        fun handle(from: String, name: String, data: JsonObject) {
            val room = (data["room"] as? JsonPrimitive)?.content ?: return
            val members = rooms.getOrPut(room) { LinkedHashSet() }
            when (name) {
                "call:join", "call:join-selected" -> {
                    val others = members.filter { it != from }
                    members += from
                    send(from, "call:peers", buildJsonObject {
                        put("room", room); put("callId", "c-$room")
                        put("peers", JsonArray(others.map { buildJsonObject { put("userId", it); put("name", it.uppercase()) } }))
                    })
                    others.forEach { send(it, "call:peer-joined", buildJsonObject { put("room", room); put("userId", from) }) }
                }
                "call:signal" -> {
                    val to = (data["to"] as JsonPrimitive).content
                    send(to, "call:signal", buildJsonObject { put("room", room); put("from", from); put("data", data["data"]!!) })
                }
                "call:leave" -> {
                    members -= from
                    members.forEach { send(it, "call:peer-left", buildJsonObject { put("room", room); put("userId", from) }) }
                }
            }
        }
    }

    private fun TestScope.device(me: String, relay: Relay, dir: File): CallSessionCoordinator {
        val dispatcher = StandardTestDispatcher(testScheduler)
        val socket = MutableSharedFlow<SocketEvent>(extraBufferCapacity = 64).also { relay.sockets[me] = it }
        val signaling = object : CallSignaling {
            override val events: Flow<SocketEvent> = socket
            override val connected = true
            override fun emit(event: String, data: JsonObject) = relay.handle(me, event, data)
            override fun dropBuffered(event: String) = Unit
        }
        val audio = object : CallAudioControl {
            override fun startCommMode(listener: CallAudioControl.Listener) = Unit
            override fun stopCommMode() = Unit
            override fun setSpeaker(on: Boolean) = Unit
            override fun devices(): List<CallAudioDevice> = emptyList()
            override fun select(id: String) = false
            override fun hasBluetoothOutput() = false
            override fun preferBluetooth() = Unit
            override fun routeReceiver() = Unit
        }
        val sounds = object : CallSoundControl {
            override fun ringbackStart() = Unit
            override fun ringbackStop() = Unit
            override fun hangupTone() = Unit
            override fun lostBeepStart() = Unit
            override fun lostBeepStop() = Unit
        }
        val service = object : CallServiceControl {
            override fun start(name: String?, video: Boolean, startedAt: Long) = Unit
            override fun update(name: String?, video: Boolean, startedAt: Long) = Unit
            override fun stop() = Unit
            override fun cancelStale() = Unit
        }
        val permissions = object : CallPermissionsGate {
            override suspend fun ensure(video: Boolean) = true
            override suspend fun ensureCamera() = CameraAccess.Granted
            override fun openAppSettings() = Unit
        }
        val net = object : CallNetSource {
            override fun current() = NetKind.Wifi
            override fun changes(): Flow<NetKind> = emptyFlow()
        }
        val prefs = object : CallPrefs {
            override suspend fun awaitLoaded() = Unit
            override val audioRoutePref = AudioRoutePref.Auto
            override val weakNetMode = false
        }
        val identity = object : CallIdentity {
            override val myId = me
            override val myName = me.uppercase()
            override fun signedIn(): Flow<Boolean> = MutableStateFlow(true)
        }
        val rooms = object : CallRoomInfo {
            override fun isDirect(roomId: String) = true
            override suspend fun resolveDirect(roomId: String) = true
        }
        val ice = object : CallsIceApi {
            override suspend fun ice(): JsonElement = throw IllegalStateException("no ICE server here")
        }
        val scope: CoroutineScope = backgroundScope
        val log = CallLog({ listOf(File(dir, me)) }, scope, dispatcher, { LocalTime.MIDNIGHT }, {})
        return CallSessionCoordinator(
            StubRtcBackend(), signaling, audio, sounds, service, object : ProximityControl { override fun set(on: Boolean) = Unit }, permissions, net, prefs, identity,
            rooms, ice, NavRequests(), log, CallClock { testScheduler.currentTime }, scope, dispatcher,
        )
    }

    /** [a] calls [b] in room1 and [b] answers. */
    private fun TestScope.talk(a: CallSessionCoordinator, b: CallSessionCoordinator) {
        a.startCall("room1", "B", video = false, direct = true)
        advanceTimeBy(1_000); runCurrent()
        assertTrue(a.summary.value.active)
        b.acceptIncoming("room1", "A", video = false, direct = true)
        advanceTimeBy(3_000); runCurrent()
    }

    @Test
    fun directCallConnectsBothSidesAndHangUpEndsIt() = runTest {
        val relay = Relay()
        val dir = createTempDirectory()
        val a = device("a", relay, dir)
        val b = device("b", relay, dir)

        talk(a, b)
        assertEquals(CallPhase.Talking, a.state.value.phase)
        assertEquals(CallPhase.Talking, b.state.value.phase)
        assertEquals(listOf("b"), a.state.value.peers.map { it.userId })

        a.hangUp()
        advanceTimeBy(1_000); runCurrent()
        assertFalse(a.summary.value.active)
        assertTrue(b.state.value.peers.isEmpty())
        dir.deleteRecursively()
    }

    @Test
    fun acceptingAWaitingCallHoldsTheFirstAndSwapBringsItBack() = runTest {
        val relay = Relay()
        val dir = createTempDirectory()
        val a = device("a", relay, dir)
        val b = device("b", relay, dir)
        val c = device("c", relay, dir)
        talk(a, b)
        c.startCall("room2", "A", video = false, direct = true)
        advanceTimeBy(1_000); runCurrent()

        var offered: Boolean? = null
        a.offerWaitingCall("room2", "c-room2", "C", false, "c", 0L) { offered = it }
        assertEquals(true, offered)
        assertEquals("room2", a.state.value.waitingCall?.roomId)

        a.acceptWaiting()
        advanceTimeBy(3_000); runCurrent()
        assertEquals("room2", a.state.value.roomId)
        assertEquals(CallPhase.Talking, a.state.value.phase)
        assertEquals("room1", a.state.value.heldCall?.roomId)

        a.swapHeldCall()
        advanceTimeBy(2_000); runCurrent()
        assertEquals("room1", a.state.value.roomId)
        assertEquals("room2", a.state.value.heldCall?.roomId)
        dir.deleteRecursively()
    }

    private fun createTempDirectory(): File = kotlin.io.path.createTempDirectory("calls").toFile()
}
