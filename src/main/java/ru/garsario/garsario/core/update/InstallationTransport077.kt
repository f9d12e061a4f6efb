/*
 * Posts an installation snapshot as JSON to one metadata endpoint under an HTTPS or loopback base
 * URL, then maps the reply to an InstallationResult077. report receives the snapshot, bearer token
 * and identity check as lambdas. It re-checks the enabled flag and the identity before sending,
 * after the response arrives and after a 200 body passes validation, so a change during the call
 * yields STALE. Redirects are never followed, and close releases pooled connections and dispatcher
 * threads.
 */
package ru.garsario.garsario.core.update

import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.garsario.garsario.core.net.OriginRouting133

internal class InstallationTransport077(
    private val base: HttpUrl,
    private val enabled: () -> Boolean = { false },
    private val now: () -> Instant = { Instant.now() },
) : AutoCloseable {
    init {
        // Plain HTTP is accepted only for the three loopback host names.
        require(base.isHttps || base.host in setOf("localhost", "127.0.0.1", "::1"))
        // The base must be exactly the /api/ root with no credentials, query or fragment, so
        // resolving the relative path always gives /api/app/installation-metadata.
        require(base.encodedPath == "/api/" && base.username.isEmpty() && base.password.isEmpty() && base.query == null && base.fragment == null)
    }

    private val client = OriginRouting133.shared.install(
        OkHttpClient.Builder()
            .callTimeout(5, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false),
    ).build()

    suspend fun report(snapshot: () -> InstallationSnapshot077, capturedBearer: () -> String, identityIsCurrent: () -> Boolean): InstallationResponse077 =
        withContext(Dispatchers.IO) {
            fun result(value: InstallationResult077) = InstallationResponse077(value)
            // A failure counts as RETRY only while the transport is still enabled and the identity
            // still current; otherwise it is STALE.
            fun retryOrStale() = result(if (enabled() && identityIsCurrent()) InstallationResult077.RETRY else InstallationResult077.STALE)
            if (!enabled()) return@withContext result(InstallationResult077.DISABLED)
            if (!identityIsCurrent()) return@withContext result(InstallationResult077.STALE)
            try {
                val snapshot = snapshot()
                val body = snapshot.body().toString()
                // A body over 8192 UTF-8 bytes throws here and ends in the catch below.
                require(body.toByteArray().size <= 8192)
                val bearer = capturedBearer()
                // A blank token, or one containing CR or LF, is rejected so the Authorization
                // header stays a single line.
                require(bearer.isNotBlank() && bearer.none { it == '\r' || it == '\n' })
                if (!(enabled() && identityIsCurrent())) return@withContext result(InstallationResult077.STALE)
                val request = Request.Builder().url(base.resolve("app/installation-metadata")!!).header("Authorization", "Bearer $bearer").header("Cache-Control", "no-store").post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
                client.newCall(request).execute().use { response ->
                    if (!(enabled() && identityIsCurrent())) return@withContext result(InstallationResult077.STALE)
                    when (response.code) {
                        200 -> {
                            // Buffer one byte past the cap so an oversized body is detected.
                            val raw = response.body.source().run { request(8193); require(buffer.size <= 8192); readUtf8() }
                            val obj = Json.parseToJsonElement(raw) as JsonObject
                            // The key set must match exactly, so an extra or missing field throws.
                            require(obj.keys == setOf("ok", "schemaVersion", "acceptedSequence", "metadataReportedAt", "freshUntil"))
                            require(obj["ok"] == JsonPrimitive(true) && obj["schemaVersion"] == JsonPrimitive(1))
                            // The server must echo the sequence of the snapshot that was sent.
                            require(obj["acceptedSequence"] == JsonPrimitive(snapshot.sequence))
                            val reported = parseAck(obj, "metadataReportedAt")
                            val fresh = parseAck(obj, "freshUntil")
                            // freshUntil must be exactly one day after metadataReportedAt: a
                            // report at epoch second 1000 requires freshUntil at 87400.
                            require(fresh == reported.plusSeconds(86_400))
                            if (!(enabled() && identityIsCurrent())) return@withContext result(InstallationResult077.STALE)
                            InstallationResponse077(InstallationResult077.ACCEPTED, null, InstallationAck077(snapshot.sequence, reported, fresh))
                        }
                        // 400 and 409 invalidate, 401 and 403 wait for auth, 404, 405 and 422
                        // suspend, and 429 and any other code retry.
                        400 -> result(InstallationResult077.INVALIDATE)
                        401, 403 -> result(InstallationResult077.AUTH_WAIT)
                        404, 405 -> result(InstallationResult077.SUSPEND)
                        409 -> result(InstallationResult077.INVALIDATE)
                        422 -> result(InstallationResult077.SUSPEND)
                        429 -> InstallationResponse077(InstallationResult077.RETRY, retryAfter(response.header("Retry-After")))
                        else -> result(InstallationResult077.RETRY)
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of being reported as
                // RETRY.
                throw error
            } catch (_: Exception) {
                retryOrStale()
            }
        }

    private fun parseAck(obj: JsonObject, key: String): Instant {
        // A missing or non-primitive field throws, and report turns that into RETRY or STALE.
        val text = obj[key] as? JsonPrimitive ?: error("ack")
        require(text.isString)
        return Instant.parse(text.content)
    }

    private fun retryAfter(header: String?): Long? {
        val raw = header?.trim() ?: return null
        // An all-digit value is in seconds, and a digit string too large for Long becomes
        // Long.MAX_VALUE.
        if (raw.matches(Regex("[0-9]+"))) return raw.toLongOrNull() ?: Long.MAX_VALUE
        return runCatching {
            // An RFC 1123 date becomes the seconds left until it, clamped to 0 for past dates; an
            // unparsable value gives null.
            val date = ZonedDateTime.parse(raw, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()
            (date - now().epochSecond).coerceAtLeast(0)
        }.getOrNull()
    }

    // Evicts idle pooled connections and shuts down the dispatcher's executor.
    override fun close() { client.connectionPool.evictAll(); client.dispatcher.executorService.shutdown() }
}
