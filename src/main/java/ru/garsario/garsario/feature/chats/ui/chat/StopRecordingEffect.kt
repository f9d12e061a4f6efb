/*
 * Hides the emoji picker whenever a voice recording is active; otherwise leaves it unchanged.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.MutableState

private suspend fun stopRecordingEffect(
    isVoiceRecording: Boolean,
    showEmojiPicker: MutableState<Boolean>
) {
    if (isVoiceRecording) showEmojiPicker.value = false
}
