package ru.garsario.garsario.feature.share

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads a preview frame for the given video share item; null until it is ready. */
@Composable
private fun ShareThumbnailFrame(first: ShareItem): Bitmap? {
    // A new path restarts loading; the previous frame stays until the new one arrives.
    val frame by produceState<Bitmap?>(initialValue = null, first.file.path) {
        // Decoding runs on IO, off the main thread.
        value = withContext(Dispatchers.IO) { videoFrame(first.file.path) }
    }
    return frame
}
