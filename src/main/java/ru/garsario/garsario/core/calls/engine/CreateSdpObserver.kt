/*
 * Bridges SDP creation callbacks to a waiting coroutine. A created description resumes it with the
 * SDP text, and a null description or a creation failure resumes it with RtcException.
 */
package ru.garsario.garsario.core.calls.engine

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Переводит результат создания SDP из коллбэков WebRTC в suspend-контекст. */
internal class CreateSdpObserver(private val cont: CancellableContinuation<String>) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        if (!cont.isActive) return
        if (sdp == null) cont.resumeWithException(RtcException("пустое описание сессии"))
        else cont.resume(sdp.description)
    }
    override fun onCreateFailure(error: String?) { if (cont.isActive) cont.resumeWithException(RtcException(error ?: "описание не создано")) }
    /**
     * The continuation is resumed only from the create callbacks, so set results are ignored here.
     */
    override fun onSetSuccess() {}
    override fun onSetFailure(error: String?) {}
}
