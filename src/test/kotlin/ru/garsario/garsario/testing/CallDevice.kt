/*
 * Builds a CallSessionCoordinator for one user in which every device-facing dependency is an
 * object that does nothing or returns a fixed answer. Several such coordinators can then talk over
 * the given signalling in one test. Real behaviour comes only from the signalling, StubRtcBackend,
 * the clock, the scope and the dispatcher, and from the CallLog and NavRequests it creates. The
 * remaining dependencies fix the environment: permissions granted, Wi-Fi that never changes, no
 * audio devices, a signed-in identity and every room treated as direct.
 */
package ru.garsario.garsario.testing

import java.io.File
import java.time.LocalTime
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.serialization.json.JsonElement
import ru.garsario.garsario.app.nav.NavRequests
import ru.garsario.garsario.core.calls.engine.CallAudioControl
import ru.garsario.garsario.core.calls.engine.CallAudioDevice
import ru.garsario.garsario.core.calls.engine.CallClock
import ru.garsario.garsario.core.calls.engine.CallIdentity
import ru.garsario.garsario.core.calls.engine.CallNetSource
import ru.garsario.garsario.core.calls.engine.CallPermissionsGate
import ru.garsario.garsario.core.calls.engine.CallPrefs
import ru.garsario.garsario.core.calls.engine.CallRoomInfo
import ru.garsario.garsario.core.calls.engine.CallServiceControl
import ru.garsario.garsario.core.calls.engine.CallSessionCoordinator
import ru.garsario.garsario.core.calls.engine.CallSignaling
import ru.garsario.garsario.core.calls.engine.CallSoundControl
import ru.garsario.garsario.core.calls.engine.CallsIceApi
import ru.garsario.garsario.core.calls.engine.CameraAccess
import ru.garsario.garsario.core.calls.engine.ProximityControl
import ru.garsario.garsario.core.calls.log.CallLog
import ru.garsario.garsario.core.net.NetKind
import ru.garsario.garsario.core.storage.AudioRoutePref
import ru.garsario.garsario.stubs.StubRtcBackend

/**
 * The app's call coordinator for user [me] on a device of its own: its signalling is [signaling], media
 * runs through [StubRtcBackend], and the phone's parts (audio, sounds, service, permissions, network)
 * do nothing. Its diagnostics log goes to [logDir].
 */
fun callDevice(
    me: String,
    signaling: CallSignaling,
    scope: CoroutineScope,
    dispatcher: CoroutineDispatcher,
    logDir: File,
    clock: CallClock,
): CallSessionCoordinator {
    // Audio offers no devices, and select() always reports failure.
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
        // The permission check always succeeds and the camera is always granted.
        override suspend fun ensure(video: Boolean) = true
        override suspend fun ensureCamera() = CameraAccess.Granted
        override fun openAppSettings() = Unit
    }
    val net = object : CallNetSource {
        // The network always reports Wi-Fi. The empty flow completes without emitting, so no
        // network change ever arrives.
        override fun current() = NetKind.Wifi
        override fun changes(): Flow<NetKind> = emptyFlow()
    }
    val prefs = object : CallPrefs {
        override suspend fun awaitLoaded() = Unit
        // Prefs are ready at once, with automatic audio routing and weak-network mode off.
        override val audioRoutePref = AudioRoutePref.Auto
        override val weakNetMode = false
    }
    val identity = object : CallIdentity {
        override val myId = me
        // The display name is the id in upper case, so "a" becomes "A".
        override val myName = me.uppercase()
        // Each call returns a new flow that holds true.
        override fun signedIn(): Flow<Boolean> = MutableStateFlow(true)
    }
    val rooms = object : CallRoomInfo {
        // Every room counts as direct, both at once and when resolved.
        override fun isDirect(roomId: String) = true
        override suspend fun resolveDirect(roomId: String) = true
    }
    val ice = object : CallsIceApi {
        // Any request for ICE servers throws IllegalStateException.
        override suspend fun ice(): JsonElement = throw IllegalStateException("no ICE server here")
    }
    // Each user logs to its own file in logDir, named after the user id. Log timestamps are fixed
    // at midnight, and the last callback does nothing.
    val log = CallLog({ listOf(File(logDir, me)) }, scope, dispatcher, { LocalTime.MIDNIGHT }, {})
    return CallSessionCoordinator(
        StubRtcBackend(), signaling, audio, sounds, service, object : ProximityControl { override fun set(on: Boolean) = Unit },
        permissions, net, prefs, identity, rooms, ice, NavRequests(), log, clock, scope, dispatcher,
    )
}
