/*
 * Persists the media admissions in order, passing each message's text, or an empty string when
 * null, as the draft; requests whose beginAttempt returns false are skipped.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive
import ru.garsario.garsario.feature.chats.data.TextAdmission124
import kotlin.coroutines.coroutineContext

internal suspend fun ChatViewModel.sendMediaAdmissions(requests: List<TextAdmission124>) {
    try {
        for (request in requests) {
            if (request.beginAttempt()) {
                val displayText = request.message.text.orEmpty()
                try {
                    persistAdmission124(request, TextFieldValue(displayText))
                } catch (cause: CancellationException) {
                    // Only stop when this coroutine itself is cancelled; otherwise go on with the rest.
                    coroutineContext.ensureActive()
                }
            }
        }
    } finally {
        // Runs even on cancellation or error, so every request not yet settled is passed to the
        // echo, if present.
        requests.forEach { request ->
            if (!request.settled.isCompleted) gw.textEcho124?.settled(request)
        }
    }
}
