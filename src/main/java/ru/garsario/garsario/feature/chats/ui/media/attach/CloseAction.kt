/*
 * Wraps closeChatCamera as a no-argument function, passing the close callback and working flag.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.runtime.MutableState

private class CloseAction(
    private val onClose: () -> Unit,
    private val working: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        closeChatCamera(onClose, working)
    }
}
