/*
 * Turns the callback-based PixelCopy.request into a suspend call that waits until the listener,
 * run on the main looper, delivers the result code.
 */
package ru.garsario.garsario.feature.calls.screen

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * PixelCopy the [window] into [bitmap], returning the PixelCopy result code (SUCCESS == 0).
 */
private suspend fun copyPixels(window: android.view.Window, bitmap: android.graphics.Bitmap): Int =
    suspendCancellableCoroutine { cont ->
        android.view.PixelCopy.request(
            window,
            bitmap,
            object : android.view.PixelCopy.OnPixelCopyFinishedListener {
                override fun onPixelCopyFinished(code: Int) {
                    // Resumes only while the coroutine is still active, so a code arriving after
                    // cancellation is dropped.
                    if (cont.isActive) cont.resume(code)
                }
            },
            android.os.Handler(android.os.Looper.getMainLooper()),
        )
    }
