package ru.garsario.garsario.core.calls.engine

import android.content.Intent

import kotlinx.coroutines.flow.StateFlow

import org.webrtc.EglBase

import ru.garsario.garsario.core.calls.CallApi

/**
 * Client-side call engine: join a room, announce invitees, and observe the active call.
 */
interface CallEngine : CallApi {

    /** Observable state of the current call. */
    val state: StateFlow<CallEngineState>

    /** Shared EGL context for SurfaceViewRenderers. */
    val eglContext: EglBase.Context?

    /**
     * Join the call for [roomId]. `video` is the camera default for this user.
     */
    fun join(roomId: String, video: Boolean, title: String, initiator: Boolean, direct: Boolean)

    /**
     * Starts a call for a game's room and its players.
     */
    fun startGameCall(
        roomId: String,
        title: String,
        direct: Boolean,
        playerIds: List<String>,
    ) = Unit

    /** Enables/disables the camera in a game call. */
    fun setGameCamera(roomId: String, enabled: Boolean) = Unit

    /**
     * Add [people] to the current call's pending-invite roster.
     */
    fun markInvited(people: List<InvitedPeer>)

    /**
     * Has no default body, unlike the picker setter below, so every engine must implement it.
     */
    fun pickPeersShown()

    /** Whether the "+ add to call" picker is open. No-op by default. */
    fun setPickingPeers(open: Boolean) = Unit

    /** Adds the waiting call to the current one. */
    fun addWaitingToCurrent() = Unit

    /** Swap to the parked call — it becomes current again and the current call parks. */
    fun swapHeldCall() = Unit

    /** Drop the waiting call for [roomId]. */
    fun cancelWaitingCall(roomId: String) = Unit

    /**
     * Accept and decline take no room id, unlike cancelWaitingCall.
     */
    fun acceptWaiting()

    fun declineWaiting()

    /**
     * Flips the current state. Callers cannot request an explicit value, unlike setHold.
     */
    fun toggleMute()

    fun toggleCamera()

    /**
     * Takes no camera argument; compare setGameCamera, which sets an explicit enabled value.
     */
    fun switchCamera()

    /** Put the current call on hold (`true`) or take it off (`false`). */
    fun setHold(on: Boolean)

    /** Whether the media screen is open. */
    fun setScreenOpen(open: Boolean)

    /**
     * Not suspending, unlike hangUpForLogout, which suspends and by default calls hangUp.
     */
    fun leave()

    /** Enable the camera on the current call. */
    fun enableVideo()

    /**
     * Takes no target. selectAudioDevice picks a specific id, suspends and reports whether it
     * applied.
     */
    fun cycleAudioRoute()

    /** Route call audio to the output with [id]. Returns whether the request was applied. */
    suspend fun selectAudioDevice(id: String): Boolean

    /** Refresh current route availability for the device-picker UI. */
    fun refreshAudioDevices()

    /**
     * Start screen sharing from a user-granted MediaProjection intent.
     */
    fun startScreenSharing(consent: Intent) = Unit

    /** Stop the active screen share. */
    fun stopScreenSharing() = Unit

    /** Removes a participant from the call. */
    fun kickParticipant(userId: String) = Unit

    /** Mutes a participant. */
    fun muteParticipant(userId: String) = Unit

    /** Ends this device's active call for logout. */
    suspend fun hangUpForLogout() = hangUp()
}
