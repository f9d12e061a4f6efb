/*
 * Turns the shared silent flag on during an active call and never clears it.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.runtime.MutableState

private fun applyCallSilence(callActive: Boolean, silent: MutableState<Boolean>) {
    if (callActive) silent.value = true
}
