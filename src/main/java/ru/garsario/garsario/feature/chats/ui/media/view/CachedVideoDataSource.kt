/*
 * Adapts a media3 DataSource into a positional MediaDataSource by keeping at most one open stream
 * over the URL. Sequential reads continue on that stream, and any jump reopens it at the requested
 * offset. The size is learned from whichever open last reported a length. All public methods are
 * synchronized because they share the stream, the position and the closed flag.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import android.media.MediaDataSource
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException

@OptIn(UnstableApi::class)
class CachedVideoDataSource(
    private val url: String,
    private val factory: DataSource.Factory
) : MediaDataSource() {
    private var source: DataSource? = null
    /**
     * Stays C.LENGTH_UNSET until an open reports its remaining bytes; opening at 1000 with 5000
     * bytes left sets 6000.
     */
    private var contentLength = C.LENGTH_UNSET.toLong()
    /**
     * Offset the open stream will deliver next, which readAt compares against the requested
     * position.
     */
    private var nextPosition = 0L
    private var closed = false

    @Synchronized
    override fun getSize(): Long {
        if (closed) throw IOException("Video data source is closed")
        // Opens at 0 only before any stream exists; if that open reports no length, C.LENGTH_UNSET
        // is returned.
        if (source == null && contentLength == C.LENGTH_UNSET.toLong()) {
            open(0)
        }
        return contentLength
    }

    @Synchronized
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (closed) throw IOException("Video data source is closed")
        require(position >= 0 && offset >= 0 && size >= 0 && offset <= buffer.size - size)
        if (size == 0) return 0
        // With an unknown length, the end is left for the stream itself to report.
        if (contentLength >= 0 && position >= contentLength) return C.RESULT_END_OF_INPUT
        // Reuse the open stream only for sequential reads; otherwise reopen at the requested position.
        val reader =
            source?.takeIf { nextPosition == position } ?: open(position)
        val read = reader.read(buffer, offset, size)
        // End-of-input and other non-positive results leave the position untouched.
        if (read > 0) nextPosition += read
        return read
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        val current = source
        // Cleared before closing, so a throwing close still leaves no stream attached.
        source = null
        current?.close()
    }

    private fun open(position: Long): DataSource {
        source?.close()
        // If the new open fails, source stays null and the next read reopens.
        source = null
        val created = factory.createDataSource()
        try {
            val opened = created.open(DataSpec.Builder().setUri(url).setPosition(position).build())
            if (opened != C.LENGTH_UNSET.toLong()) contentLength = position + opened
            source = created
            nextPosition = position
            return created
        } catch (error: Exception) {
            // A failure while closing is swallowed so the caller sees the original open error.
            try {
                created.close()
            } catch (_: Exception) {
            }
            throw error
        }
    }
}
