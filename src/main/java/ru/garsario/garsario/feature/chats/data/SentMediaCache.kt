package ru.garsario.garsario.feature.chats.data

import java.io.File

/** Takes over a locally staged [file] as the cached copy of the [uploaded] attachment. */
interface SentMediaCache {
    /**
     * Suspending, so it can only be called from a coroutine.
     */
    suspend fun adopt(file: File, uploaded: Attachment)
}
