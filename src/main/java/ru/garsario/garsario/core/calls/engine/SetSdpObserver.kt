/*
 * Bridges WebRTC set-description callbacks to a cancellable coroutine: success resumes with Unit,
 * failure with an RtcException, each only while the continuation is active.
 */
package ru.garsario.garsario.core.calls.engine

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Резолвит корутину из колбэка WebRTC setLocalDescription/setRemoteDescription. */
internal class SetSdpObserver(
    private val cont: CancellableContinuation<Unit>
) : SdpObserver {
    /**
     * Skips resuming after cancellation or an earlier resume.
     */
    override fun onSetSuccess() { if (cont.isActive) cont.resume(Unit) }
    override fun onSetFailure(error: String?) {
        if (cont.isActive) cont.resumeWithException(RtcException(error ?: "описание не применено"))
    }
    /**
     * Create callbacks are ignored; only the set outcome resumes the coroutine.
     */
    override fun onCreateSuccess(desc: SessionDescription?) {}
    override fun onCreateFailure(error: String?) {}
}
