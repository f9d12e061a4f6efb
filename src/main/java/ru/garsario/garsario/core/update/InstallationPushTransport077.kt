/*
 * Registers this installation for push delivery with a POST to a fixed endpoint under the base
 * URL, and removes the registration with a DELETE to the same endpoint. Each call checks the
 * enabled flag and the caller's current() predicate at three points: before the suppliers run,
 * after they run, and after the reply arrives. A result reached after the caller's state has
 * changed is reported as STALE, or as false for cleanup. register sorts status codes into result
 * categories and checks 200, 400 and 409 bodies against exact key sets. close shuts down the
 * client's connection pool and dispatcher.
 */
package ru.garsario.garsario.core.update

import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSource
import ru.garsario.garsario.core.net.OriginRouting133

class InstallationPushTransport077(
    private val base: HttpUrl,
    private val enabled: () -> Boolean = { false },
    private val now: () -> Instant = { Instant.now() }
) : AutoCloseable {
    init {
        // Plain HTTP is only accepted for loopback hosts.
        require(base.isHttps || base.host in setOf("localhost", "127.0.0.1", "::1"))
        // The path must be exactly "/api/" so that resolving "devices/installation-registration"
        // lands at "/api/devices/installation-registration" with no credentials, query or fragment
        // carried along.
        require(base.encodedPath == "/api/" && base.username.isEmpty() && base.password.isEmpty() && base.query == null && base.fragment == null)
    }

    // Redirects and connection retries are disabled, so each request goes once to the resolved
    // URL, and the 5-second call timeout caps the whole exchange.
    private val client = OriginRouting133.shared.install(
        OkHttpClient.Builder()
            .callTimeout(5, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)).build()

    // The suppliers are only invoked inside the IO context and only after the enabled and current
    // checks pass, so body and bearer are not computed for calls that end as OFF or STALE.
    suspend fun register(body: () -> InstallationPushBody077, bearer: () -> String, current: () -> Boolean): InstallationPushResponse077 = withContext(Dispatchers.IO) {
        if (!enabled()) return@withContext InstallationPushResponse077(InstallationPushResult077.OFF)
        if (!current()) return@withContext InstallationPushResponse077(InstallationPushResult077.STALE)
        // Any non-cancellation exception, such as a failed require, a network error or bad JSON,
        // becomes RETRY if the call is still enabled and current, else STALE; cancellation is
        // rethrown so the coroutine stops.
        try {
            val item = body(); val json = item.wire().toString(); val token = bearer()
            // Rejecting CR and LF keeps the token on a single Authorization header line; an empty
            // or oversized token throws and ends up as RETRY or STALE.
            require(token.length in 1..8192 && token.none { it == '\r' || it == '\n' })
            if (!enabled() || !current()) return@withContext InstallationPushResponse077(InstallationPushResult077.STALE)
            val request = Request.Builder().url(requireNotNull(base.resolve("devices/installation-registration")))
                .header("Authorization", "Bearer $token")
                .header("Cache-Control", "no-store")
                .post(json.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
            client.newCall(request).execute().use { reply ->
                if (!enabled() || !current()) return@withContext InstallationPushResponse077(InstallationPushResult077.STALE)
                when (reply.code) {
                    200 -> {
                        val response = boundedObject(reply.body.source())
                        // The acknowledgement must have exactly these five keys, with ok true and
                        // schemaVersion 1; an extra or missing key throws.
                        require(response.keys == setOf("ok", "schemaVersion", "registrationId", "acceptedSequence", "messageSound") && response["ok"] == JsonPrimitive(true) && response["schemaVersion"] == JsonPrimitive(1))
                        // The server must echo the same registration id and sequence that were
                        // sent, so a reply for another registration is not accepted.
                        require(response["registrationId"] == JsonPrimitive(item.registrationId) && response["acceptedSequence"] == JsonPrimitive(item.registrationSequence))
                        val sound = response["messageSound"] as? JsonPrimitive ?: error("invalid_ack")
                        require(sound.isString && sound.content in setOf("default", "silent", "msg_received.caf"))
                        InstallationPushResponse077(InstallationPushResult077.ACCEPTED, InstallationPushAck077(item.registrationId, item.registrationSequence, sound.content))
                    }
                    401, 403 -> InstallationPushResponse077(InstallationPushResult077.AUTH_WAIT)
                    404, 405, 422 -> InstallationPushResponse077(InstallationPushResult077.SUSPEND)
                    // Only 429 carries a delay; for example, "Retry-After: 120" yields
                    // retryAfterSeconds 120.
                    429 -> InstallationPushResponse077(InstallationPushResult077.RETRY, retryAfterSeconds = pushRetryAfter077(reply.header("Retry-After"), now()))
                    400, 409 -> {
                        val error = runCatching { boundedObject(reply.body.source()) }.getOrNull()
                        val value = error?.get("code") as? JsonPrimitive
                        // OPERATION_TERMINAL needs an exact three-key error body with a known code
                        // matching its status; an unreadable body or an unknown code falls to
                        // STREAM_TERMINAL.
                        val operationTerminal = error != null && error.keys == setOf("ok", "schemaVersion", "code") &&
                            error["ok"] == JsonPrimitive(false) &&
                            error["schemaVersion"] == JsonPrimitive(1) &&
                            value?.isString == true &&
                            (reply.code == 400 && value.content == "invalid_registration_request" ||
                                reply.code == 409 && value.content in setOf("generation_sequence_conflict", "registration_identity_reuse"))
                        InstallationPushResponse077(if (operationTerminal) InstallationPushResult077.OPERATION_TERMINAL else InstallationPushResult077.STREAM_TERMINAL)
                    }
                    // 408 and 5xx retry without a delay hint, while every unlisted code suspends.
                    408, in 500..599 -> InstallationPushResponse077(InstallationPushResult077.RETRY)
                    else -> InstallationPushResponse077(InstallationPushResult077.SUSPEND)
                }
            }
        } catch (failure: CancellationException) { throw failure } catch (failure: Exception) { InstallationPushResponse077(if (enabled() && current()) InstallationPushResult077.RETRY else InstallationPushResult077.STALE) }
    }

    // Returns true only for a 200 reply whose body is exactly {"ok":true,"schemaVersion":1} while
    // still enabled and current; any exception gives false.
    suspend fun cleanup(registrationId: () -> String, capturedBearer: () -> String, current: () -> Boolean): Boolean = withContext(Dispatchers.IO) {
        if (!enabled() || !current()) return@withContext false
        try {
            // The id must be a canonical version-4 UUID before it is placed in the body.
            val documentId = registrationId(); require(canonicalPushUuid077(documentId)); val token = capturedBearer()
            require(token.length in 1..8192 && token.none { it == '\r' || it == '\n' })
            if (!enabled() || !current()) return@withContext false
            val json = JsonObject(mapOf("schemaVersion" to JsonPrimitive(1), "registrationId" to JsonPrimitive(documentId))).toString()
            val request = Request.Builder().url(requireNotNull(base.resolve("devices/installation-registration")))
                .header("Authorization", "Bearer $token")
                .header("Cache-Control", "no-store")
                .delete(json.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
            client.newCall(request).execute().use { it.code == 200 && enabled() && current() &&
                boundedObject(it.body.source()) == JsonObject(mapOf("ok" to JsonPrimitive(true), "schemaVersion" to JsonPrimitive(1))) }
        } catch (failure: CancellationException) { throw failure } catch (_: Exception) { false }
    }

    // Rejects bodies larger than 8 KiB before parsing them as a JSON object.
    private fun boundedObject(input: BufferedSource): JsonObject { input.request(8_193); require(input.buffer.size <= 8_192); return Json.parseToJsonElement(input.readUtf8()).jsonObject }
    // Evicts pooled connections and shuts down the dispatcher's executor, so no new calls should
    // follow.
    override fun close() { client.connectionPool.evictAll(); client.dispatcher.executorService.shutdown() }
}
