/*
 * Turns the callback-based addIceCandidate into a suspend call that returns Unit on success or
 * throws RtcException with WebRTC's error text, or a fixed message when it is null.
 */
package ru.garsario.garsario.core.calls.engine

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.AddIceObserver
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

internal suspend fun PeerConnection.addIceCandidateAwait(candidate: IceCandidate) = suspendCancellableCoroutine<Unit> { cont ->
    addIceCandidate(candidate, object : AddIceObserver {
        // Resumes only while the coroutine is still waiting, so a late callback does nothing.
        override fun onAddSuccess() { if (cont.isActive) cont.resume(Unit) }
        override fun onAddFailure(error: String?) {
            if (cont.isActive) cont.resumeWithException(RtcException(error ?: "кандидат не принят"))
        }
    })
}
