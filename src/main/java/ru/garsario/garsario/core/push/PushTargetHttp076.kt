/*
 * Fetches one message for a push target with a single authenticated GET to
 * base/chats/{chatId}/messages/{messageId}. The base URL is checked once at construction. Each
 * call re-checks the ids and builds the path from encoded segments, then bridges an OkHttp enqueue
 * into a cancellable coroutine on the IO dispatcher. A 200 yields the parsed JSON object, any
 * other status yields only the code, and transport, size or parse errors are rethrown to the
 * caller.
 */
package ru.garsario.garsario.core.push

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.net.OriginRouting133

// Push-target loader over HTTP: one GET, JSON only, bounded; no redirects,
// no retries, no caching. The bearer is passed in by the caller.
class PushTargetHttp076(apiPrefix: String) : PushTargetTransport076 {
    private val base: HttpUrl = run {
        val url = (apiPrefix.trimEnd('/') + "/").toHttpUrl()
        // Construction rejects credential-bearing, query/fragment-bearing
        // and non-/api/ bases.
        require(
            url.encodedPath == "/api/" &&
                url.username.isEmpty() && url.password.isEmpty() &&
                url.query == null && url.fragment == null,
        )
        // Plain HTTP is allowed for loopback only.
        require(url.isHttps || url.host in setOf("localhost", "127.0.0.1", "::1"))
        url
    }

    /**
     * With redirects off, a 3xx reply is returned as its own status code instead of being
     * followed.
     */
    private val client: OkHttpClient = OriginRouting133.shared.install(
        OkHttpClient.Builder()
            .callTimeout(5, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            // Never silently retried — failure surfaces.
            .retryOnConnectionFailure(false),
    ).build()

    override suspend fun get(chatId: String, messageId: String, capturedBearer: String): PushTargetReply076 =
        withContext(Dispatchers.IO) {
            // Ids are re-validated here so a raw id can't rewrite the path or
            // smuggle query params.
            require(pushTargetId076(chatId) != null && pushTargetId076(messageId) != null)
            // addPathSegment percent-encodes each id, so it always stays a single path segment.
            val url = base.newBuilder()
                .addPathSegment("chats").addPathSegment(chatId)
                .addPathSegment("messages").addPathSegment(messageId)
                .build()
            val req = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $capturedBearer")
                .header("Cache-Control", "no-store")
                .build()
            suspendCancellableCoroutine { cont ->
                val call = client.newCall(req)
                // Cancelling the awaiting coroutine aborts the in-flight request.
                cont.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // Covers InterruptedIOException (callTimeout → 5 s).
                        cont.resumeWithException(e)
                    }
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val reply = response.use {
                                // Non-200 replies return only the status code; use closes the body
                                // either way.
                                if (it.code != 200) PushTargetReply076(it.code, null)
                                else {
                                    // Bounded read: bodies over 1 MiB are rejected.
                                    val src = it.body.source()
                                    // Asking for one byte past the limit lets the check below
                                    // accept a body of exactly 1,048,576 bytes and reject a longer
                                    // one by failing require.
                                    src.request(1_048_577L)
                                    require(src.buffer.size <= 1_048_576L)
                                    // Invalid JSON throws, while valid JSON that isn't an object
                                    // becomes a null payload.
                                    PushTargetReply076(200, xionJson.parseToJsonElement(src.readUtf8()) as? JsonObject)
                                }
                            }
                            cont.resume(reply)
                        } catch (e: Exception) {
                            // Size and parse errors are routed here so the continuation is resumed
                            // rather than left waiting.
                            cont.resumeWithException(e)
                        }
                    }
                })
            }
        }
}
