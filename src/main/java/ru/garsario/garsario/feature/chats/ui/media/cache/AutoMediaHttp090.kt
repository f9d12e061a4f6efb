/*
 * Downloads chat media for a prefetch cache. voiceSize123 sends a HEAD request to learn an audio
 * file's byte size, and fetch streams a GET body into a temporary ".part" file under tempRoot and
 * returns that file. Both methods check the URL and cap before any network work, and both consult
 * allowed() before and after the call. Each bridges coroutine cancellation to the blocking OkHttp
 * call through a child coroutine. A 5xx or 429 status surfaces as IOException, while any other
 * non-200 status or bad size throws NonRetryableMedia090.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.garsario.garsario.core.storage.MEDIA_BYTE_LIMITS090

internal class AutoMediaHttp090(
    http: OkHttpClient,
    private val tempRoot: java.io.File,
    private val origin: HttpUrl = "https://media.example".toHttpUrl(),
    metadataHttp: OkHttpClient = http,
) : AutoMediaFetcher090 {
    /**
     * Redirects and retries are off, so a 3xx arrives as a non-200 response and is refused rather
     * than followed; the whole call is limited to 20 seconds.
     */
    private val client = http.newBuilder()
        .followRedirects(false).followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(java.util.concurrent.TimeUnit.SECONDS.toMillis(20), java.util.concurrent.TimeUnit.MILLISECONDS)
        .build()
    /**
     * Same restrictions as client with an 8-second limit, and Authenticator.NONE means a 401 is
     * returned as is instead of being retried with credentials.
     */
    private val metadataClient123 = metadataHttp.newBuilder()
        .followRedirects(false).followSslRedirects(false)
        .retryOnConnectionFailure(false).authenticator(okhttp3.Authenticator.NONE)
        .callTimeout(java.util.concurrent.TimeUnit.SECONDS.toMillis(8), java.util.concurrent.TimeUnit.MILLISECONDS)
        .build()

    override suspend fun voiceSize123(url: String, cap: Long, ownerEpoch: Long, allowed: () -> Boolean): Long = coroutineScope {
        // The URL must equal its trusted form exactly, so any rewrite by trustedMediaUrl090 counts
        // as untrusted.
        if (trustedMediaUrl090(url, origin) != url || cap !in MEDIA_BYTE_LIMITS090) {
            throw NonRetryableMedia090("untrusted_voice_metadata")
        }
        if (!allowed()) throw java.util.concurrent.CancellationException("inactive_voice_metadata")
        // The HEAD request carries the owner epoch as a tag keyed by the RequestSessionEpoch
        // class.
        val call = metadataClient123.newCall(Request.Builder().url(url).head().tag(ru.garsario.garsario.core.api.RequestSessionEpoch::class.java, ru.garsario.garsario.core.api.RequestSessionEpoch(ownerEpoch)).build())
        // Cancels the blocking call once the surrounding scope is cancelled.
        val bridge = launch(start = CoroutineStart.UNDISPATCHED) {
            // Because the start is UNDISPATCHED, this coroutine is already suspended in
            // awaitCancellation before execute begins, so an early cancellation still cancels the
            // call.
            try { awaitCancellation() } finally { call.cancel() }
        }
        // The finally must cancel the bridge: coroutineScope waits for its children, and the
        // bridge otherwise never finishes.
        try { withContext(Dispatchers.IO) {
            call.execute().use { response ->
                coroutineContext.ensureActive()
                if (!allowed()) throw java.util.concurrent.CancellationException("inactive_voice_metadata")
                if (response.code != 200) {
                    if (response.code in 500..599 || response.code == 429) throw java.io.IOException("voice_metadata_unavailable")
                    throw NonRetryableMedia090("voice_metadata_refused")
                }
                val type = response.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase()
                // The header must appear exactly once with 1 to 18 digits, which always fits in a
                // Long; for example "2048" gives 2048, while "+5", an empty value or a duplicate
                // header gives null.
                val length = response.headers.values("Content-Length").singleOrNull()
                    ?.trim()?.takeIf { it.length in 1..18 && it.all(Char::isDigit) }?.toLongOrNull()
                // With cap 1000, a length of 1001 or 0 is refused, as is a non-audio type.
                if (type?.startsWith("audio/") != true || length == null || length !in 1..cap) {
                    throw NonRetryableMedia090("invalid_voice_metadata")
                }
                length
            }
        } } finally { bridge.cancel() }
    }

    override suspend fun fetch(
        url: String,
        cap: Long,
        expected: Long,
        allowed: () -> Boolean,
    ): java.io.File = coroutineScope {
        // The cap is limited to 1..MAX_MEDIA_BYTES090, and expected must lie in 1..cap.
        if (trustedMediaUrl090(url, origin) != url || cap !in 1..MAX_MEDIA_BYTES090 || expected !in 1..cap) {
            throw NonRetryableMedia090("untrusted_or_oversized_media")
        }
        if (!allowed()) throw java.util.concurrent.CancellationException("inactive_media_request")
        // part and complete let the finally block delete the temp file on every failed path.
        var part: java.io.File? = null
        var complete = false
        val call = client.newCall(Request.Builder().url(url).build())
        // Cancels the blocking call once the surrounding scope is cancelled.
        val bridge = launch(start = CoroutineStart.UNDISPATCHED) {
            try { awaitCancellation() } finally { call.cancel() }
        }
        try {
            val file = withContext(Dispatchers.IO) {
                if (!tempRoot.isDirectory && !tempRoot.mkdirs()) throw java.io.IOException("media_temp_unavailable")
                part = java.io.File.createTempFile("prefetch-", ".part", tempRoot)
                call.execute().use { response ->
                    if (response.code != 200) {
                        if (response.code in 500..599 || response.code == 429) {
                            throw java.io.IOException("media_server_unavailable")
                        }
                        throw NonRetryableMedia090("media_http_refused")
                    }
                    val body = checkNotNull(response.body)
                    val length = body.contentLength()
                    // contentLength is -1 when unknown, which skips this check and leaves the
                    // streaming checks; with expected 500, a declared 400 is refused.
                    if (length > cap || length >= 0 && length != expected) {
                        throw NonRetryableMedia090("media_length_mismatch")
                    }
                    body.byteStream().use { input ->
                        checkNotNull(part).outputStream().use { output ->
                            val buffer = ByteArray(16 * 1024)
                            var total = 0L
                            while (true) {
                                coroutineContext.ensureActive()
                                if (!allowed()) throw java.util.concurrent.CancellationException("inactive_media_request")
                                // Reads at most one byte past the cap so an oversized body is detected.
                                val count = input.read(
                                    buffer,
                                    0,
                                    minOf(buffer.size.toLong(), cap - total + 1L).toInt(),
                                )
                                if (count < 0) break
                                // With cap 100 and total 95, up to 6 bytes are requested;
                                // receiving 6 exceeds the remaining 5 and fails.
                                if (count > cap - total) throw NonRetryableMedia090("media_byte_cap")
                                output.write(buffer, 0, count); total += count
                            }
                            // A body that ends early, such as 480 bytes when 500 were expected, is
                            // refused.
                            if (total != expected) throw NonRetryableMedia090("incomplete_media")
                        }
                    }
                }
                // Rechecks after the streams close so a file is not returned for a request that
                // was cancelled or disallowed during the download.
                coroutineContext.ensureActive()
                if (!allowed()) throw java.util.concurrent.CancellationException("inactive_media_request")
                checkNotNull(part)
            }
            // This is set only after withContext returns, so any exception, including
            // cancellation, leaves complete false.
            complete = true
            file
        } finally {
            bridge.cancel()
            // NonCancellable lets the deletion run even when the scope is already cancelled.
            if (!complete) withContext(NonCancellable + Dispatchers.IO) { part?.delete() }
        }
    }

    /**
     * 50 MiB, which is 52,428,800 bytes.
     */
    private companion object { const val MAX_MEDIA_BYTES090: Long = 50L * 1024L * 1024L }
}
