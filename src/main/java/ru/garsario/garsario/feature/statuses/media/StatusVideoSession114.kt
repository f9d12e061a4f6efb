/*
 * Streams protected status videos to a Media3 player. The session's factory hands out at most 16
 * registered sources, and closing the session retires it and closes them all. Each source fetches
 * a preloaded prefix on open and takes the full length from a request's Content-Length. Reads are
 * served from that prefix first, then from cached or ranged network chunks. Every step is gated by
 * allowed, and the session monitor guards the registry and retired flag while each source's lock
 * guards what close must cancel.
 */
package ru.garsario.garsario.feature.statuses.media

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.Response

class StatusVideoSession114(
    private val owner: StatusMediaOwner114,
    private val engine: StatusPrivateMedia114,
    private val viewerFence: (() -> Unit) -> Boolean
) : AutoCloseable {
    /**
     * Guards sources and retired; allowed also takes it so fence checks and retirement cannot
     * interleave.
     */
    private val monitor = Any()
    private val sources = LinkedHashSet<Source>()
    private var retired = false

    /**
     * Throws IllegalStateException once retired or when 16 sources are registered; a source leaves
     * the set in its close, freeing a slot.
     */
    val factory = DataSource.Factory {
        synchronized(monitor) {
            check(!retired) { "status_video_session_retired" }
            check(sources.size < 16) { "status_video_source_limit" }
            Source().also { sources += it }
        }
    }

    override fun close() {
        // The registry is snapshotted and cleared under the monitor, but each source is closed
        // after the lock is released, so cancelling calls and closing bodies does not hold the
        // session lock.
        val previous = synchronized(monitor) {
            retired = true
            sources.toList().also { sources.clear() }
        }
        previous.forEach(Source::close)
    }

    private inner class Source : BaseDataSource(true) {
        private val lock = Any()
        private var uri: Uri? = null
        private var prefix = ByteArray(0)
        private var total = 0L
        private var position = 0L
        private var end = 0L
        private var input: InputStream? = null
        private var receivedChunk: ByteArrayOutputStream? = null
        private var chunkStart = 0L
        private var chunkEnd = 0L
        private var call: Call? = null
        private var response: Response? = null
        private var job: Job? = null
        private var started = false
        @Volatile
        private var closed = false

        /**
         * Returns false at once if this source or the session is finished. Otherwise the result
         * comes from viewerFence, whose block throws unless engine.fence accepts the action under
         * the monitor. read passes its prefix copy here so the copy goes through the same fence.
         */
        private fun allowed(action: () -> Unit = {}): Boolean {
            if (closed || synchronized(monitor) { retired }) return false
            return viewerFence {
                synchronized(monitor) {
                    if (retired || closed || !engine.fence(owner, action)) throw IOException("status_media_retired")
                }
            }
        }

        private fun checkLive() {
            if (!allowed()) throw IOException("status_media_retired")
        }

        /**
         * A closed source may be reopened: it re-registers (the set ignores a duplicate) and
         * clears closed, without the factory's count check.
         */
        override fun open(dataSpec: DataSpec): Long {
            synchronized(monitor) {
                check(!retired) { "status_video_session_retired" }
                sources += this
                closed = false
            }
            checkLive()
            val protected = StatusPrivateMedia114.protectedUrl(dataSpec.uri.toString())
            // Only a GET with no body whose protected path ends in /original is accepted; a
            // requested length must be unset or positive.
            require(protected.encodedPath.endsWith("/original") && dataSpec.httpMethod == DataSpec.HTTP_METHOD_GET && dataSpec.httpBody == null)
            require(dataSpec.position >= 0 && (dataSpec.length == C.LENGTH_UNSET.toLong() || dataSpec.length > 0))
            transferInitializing(dataSpec)
            uri = dataSpec.uri
            try {
                prefix = runBlocking {
                    // The coroutine's Job is published under lock so close can cancel a prefix
                    // fetch still running.
                    val owned = coroutineContext[Job]
                    synchronized(lock) { job = owned }
                    try {
                        engine.obtain(owner, StatusMediaRequest114(protected.toString(), StatusMediaKind114.VideoPrefix), ::allowed) as ByteArray
                    } finally {
                        synchronized(lock) { job = null }
                    }
                }
                // This request serves only to learn the length; for example, a 2,000-byte prefix
                // with a Content-Length of 1,500 is rejected, as is any length outside 1 to
                // 29,360,128.
                request(protected).use { opened ->
                    total = opened.header("Content-Length")?.toLongOrNull() ?: throw IOException("status_video_length_unknown")
                    if (total !in 1..29_360_128 || prefix.size > total) throw IOException("status_video_length_limit")
                }
                // Clears the call and response fields left by the length request, which use has
                // already closed.
                closeChunk()
                checkLive()
                if (dataSpec.position > total) throw IOException("status_video_position")
                position = dataSpec.position
                // With total 1,000, position 200 and length 5,000, end is 200 + min(5,000, 800) =
                // 1,000; an unset length also gives 1,000.
                end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) total else position + minOf(dataSpec.length, total - position)
                started = true
                transferStarted(dataSpec)
                return end - position
            } catch (error: Exception) {
                close()
                throw IOException("status_video_open_failed")
            }
        }

        /**
         * The call is recorded as soon as the engine creates it, and the response once it returns,
         * so a concurrent close can cancel either; if close has already run, each is cancelled or
         * closed here instead and the request fails.
         */
        private fun request(url: HttpUrl, start: Long? = null, end: Long? = null): Response {
            checkLive()
            val opened = engine.videoRequest(owner, url, start, end, if (start != null) total else null) { current ->
                synchronized(lock) {
                    if (closed) {
                        current.cancel()
                        throw IOException("status_media_retired")
                    }
                    call = current
                }
            }
            synchronized(lock) {
                if (closed) {
                    opened.close()
                    throw IOException("status_media_retired")
                }
                response = opened
            }
            checkLive()
            return opened
        }

        override fun read(target: ByteArray, offset: Int, length: Int): Int {
            require(offset >= 0 && length >= 0 && offset <= target.size - length)
            checkLive()
            if (length == 0) return 0
            if (position >= end) return C.RESULT_END_OF_INPUT
            // With length 4,096 and 100 bytes left before end, at most 100 bytes are read.
            val requested = minOf(length.toLong(), end - position).toInt()
            val read = try {
                // The preloaded prefix is served first; the rest is streamed in ranged chunks.
                if (position < prefix.size) {
                    // With position 10 and a 64-byte prefix, up to 54 bytes come from the prefix
                    // before chunking begins.
                    val count = minOf(requested, prefix.size - position.toInt())
                    val offsetValue = position.toInt()
                    if (!allowed { prefix.copyInto(target, offset, offsetValue, offsetValue + count) }) throw IOException("status_media_retired")
                    count
                } else {
                    if (input == null) {
                        val protected = StatusPrivateMedia114.protectedUrl(checkNotNull(uri).toString())
                        // The chunk runs from position to the end given by StatusVideoRange114;
                        // the supplied check throws if the current Content-Length no longer
                        // matches total.
                        val endValue = StatusVideoRange114.end(position, end, total)
                        val cached = engine.cachedVideoChunk(owner, protected, position, endValue, total, ::allowed) {
                            request(protected).use {
                                if (it.header("Content-Length")?.toLongOrNull() != total) throw IOException("status_video_length_changed")
                            }
                        }
                        val opened = if (cached != null) null else request(protected, position, endValue)
                        synchronized(lock) {
                            if (closed) {
                                opened?.close()
                                throw IOException("status_media_retired")
                            }
                            input = if (cached != null) ByteArrayInputStream(cached) else opened!!.body.byteStream()
                            // Only network chunks are collected for retaining, so a chunk served
                            // from the cache is not stored again.
                            receivedChunk = if (cached == null) ByteArrayOutputStream() else null
                            chunkStart = position
                            chunkEnd = endValue
                        }
                    }
                    val active = input ?: throw IOException("status_video_closed")
                    val remaining = chunkEnd - position
                    // A chunk read never goes past chunkEnd, and a read of zero or fewer bytes
                    // before that point is an error.
                    if (remaining <= 0) throw IOException("status_video_chunk_state")
                    val count = active.read(target, offset, minOf(requested.toLong(), remaining).toInt())
                    if (count <= 0) throw IOException("status_video_incomplete")
                    checkLive()
                    receivedChunk?.write(target, offset, count)
                    // Once the chunk is consumed exactly, one more byte is read to prove the body
                    // ends at chunkEnd before the chunk is kept.
                    if (count.toLong() == remaining) {
                        val extra = active.read()
                        if (extra != -1) throw IOException("status_video_excess_body")
                        checkLive()
                        receivedChunk?.let {
                            val protected = StatusPrivateMedia114.protectedUrl(checkNotNull(uri).toString())
                            try {
                                engine.retainVideoChunk(owner, protected, chunkStart, chunkEnd, total, it.toByteArray(), ::allowed)
                            } catch (ignored: IOException) {
                                // Keeping the chunk for later is best-effort.
                            }
                        }
                        checkLive()
                        // Dropping the finished chunk makes the next read open the chunk that
                        // starts at the new position.
                        closeChunk()
                    }
                    count
                }
            } catch (error: Exception) {
                closeChunk()
                throw error
            }
            position += read
            bytesTransferred(read)
            return read
        }

        override fun getUri() = uri

        /**
         * input is closed under lock, while the call and response are cancelled and closed outside
         * it.
         */
        private fun closeChunk() {
            val active = synchronized(lock) {
                input?.close()
                (call to response).also {
                    call = null
                    response = null
                    input = null
                    receivedChunk = null
                    chunkEnd = 0
                }
            }
            active.first?.cancel()
            active.second?.close()
        }

        /**
         * Leaves the session registry first, then takes job, call and response under lock so an
         * in-flight request sees closed and aborts.
         */
        override fun close() {
            synchronized(monitor) {
                closed = true
                sources -= this
            }
            val active = synchronized(lock) {
                closed = true
                Triple(job, call, response).also {
                    job = null
                    call = null
                    response = null
                }
            }
            active.first?.cancel()
            active.second?.cancel()
            active.third?.close()
            input = null
            receivedChunk = null
            chunkEnd = 0
            prefix = ByteArray(0)
            uri = null
            // transferEnded follows only a transferStarted, so a failed open reports no end.
            if (started) {
                started = false
                transferEnded()
            }
        }
    }
}
