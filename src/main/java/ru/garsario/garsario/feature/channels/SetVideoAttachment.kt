/*
 * a callable that stores whatever attachment it receives in shared compose state
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.chats.data.Attachment

// selects a video attachment to play
internal class SetVideoAttachment(
    private val video: MutableState<Attachment?>
) : (Attachment) -> Unit {

    override fun invoke(it: Attachment) {
        // replaces any attachment chosen before
        video.value = it
    }
}
