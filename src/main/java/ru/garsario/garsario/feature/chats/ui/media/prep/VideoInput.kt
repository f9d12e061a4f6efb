package ru.garsario.garsario.feature.chats.ui.media.prep

import android.net.Uri
import java.io.File

/** A video to prepare: as picked (a content Uri) or a local file. */
sealed interface VideoInput {
    data class Picked(val uri: Uri) : VideoInput
    data class Local(val file: File) : VideoInput
}

/** One video compression at a time across the app: the encoder is heavy on memory and power. */
object VideoCompressLock {
    private val held = java.util.concurrent.atomic.AtomicBoolean(false)

    /** true when the lock was free and is now held by the caller. */
    fun tryAcquire(): Boolean = held.compareAndSet(false, true)

    fun release() = held.set(false)
}
