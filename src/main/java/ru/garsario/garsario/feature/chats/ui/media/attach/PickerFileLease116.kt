/*
 * Lets only the first of claim or discard take effect; both are synchronized and clear pending.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File

class PickerFileLease116(
    val source: File,
    val queued: File,
) {
    private var pending = true

    @Synchronized
    fun claim(): Boolean {
        if (!pending) return false
        pending = false
        // When both paths match, the one file is kept for the queue rather than deleted.
        if (source.path != queued.path) source.delete()
        return true
    }

    @Synchronized
    fun discard() {
        if (!pending) return
        pending = false
        source.delete()
        // The path check avoids a second delete when both names point to the same path.
        if (queued.path != source.path) queued.delete()
    }
}
