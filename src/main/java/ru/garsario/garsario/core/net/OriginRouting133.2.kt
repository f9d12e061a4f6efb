package ru.garsario.garsario.core.net

import java.net.Proxy
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

import okhttp3.Authenticator
import okhttp3.ConnectionPool
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import ru.garsario.garsario.core.config.AppConfig

/**
 * Builds a client for one-off origin probes with no pooled connections, redirects, retries, auth,
 * cookies or cache, so each probe is a fresh single request.
 */
internal fun originProbeClient133(testProxy133: Proxy? = null): OkHttpClient {
    // Only a SOCKS proxy may be injected; null keeps the builder's default proxy selection.
    require(testProxy133 == null || testProxy133.type() == Proxy.Type.SOCKS)
    return OkHttpClient.Builder()
        .dispatcher(
            Dispatcher(
                Executors.newFixedThreadPool(4) { runnable ->
                    Thread(runnable, "HEON-origin-probe133").apply { isDaemon = true }
                },
            ),
        )
        .connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
        .protocols(listOf(Protocol.HTTP_1_1))
        .callTimeout(20_000, TimeUnit.MILLISECONDS)
        .connectTimeout(3_500, TimeUnit.MILLISECONDS)
        .readTimeout(20_000, TimeUnit.MILLISECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .cookieJar(CookieJar.NO_COOKIES)
        .cache(null)
        .apply { if (testProxy133 != null) proxy(testProxy133) }
        .addInterceptor { chain -> chain.proceed(chain.request().toServer133()) }
        .build()
}

/** The request sent to the server that [AppConfig.serverUrl] names, if a run names one. */
internal fun Request.toServer133(): Request =
    AppConfig.serverUrl(url).let { if (it == url) this else newBuilder().url(it).build() }

internal fun validProbeBody133(body: ByteArray, expected: String): Boolean {
    // The body must be exactly 65536 bytes and expected a lowercase 64-hex-digit digest; anything
    // else fails before hashing.
    if (body.size != 64 * 1024 || !expected.matches(Regex("[a-f0-9]{64}"))) return false
    // Lowercase hex encoding lets the digest compare to expected as a plain string.
    val digest = MessageDigest.getInstance("SHA-256").digest(body)
        .joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
    return digest == expected
}

/**
 * Decode or parse errors, a non-object root or a missing field all yield false through
 * runCatching.
 */
internal fun validApiProbeBody133(body: ByteArray): Boolean = runCatching {
    // Accepts only a small, well-formed update manifest.
    if (body.isEmpty() || body.size > 16 * 1024) return@runCatching false
    // Invalid UTF-8 throws here instead of being replaced.
    val root = Json.parseToJsonElement(
        body.decodeToString(throwOnInvalidSequence = true),
    ).jsonObject
    val versionCode = root["versionCode"] as? JsonPrimitive ?: return@runCatching false
    val versionName = root["versionName"] as? JsonPrimitive ?: return@runCatching false
    val downloadUrl = root["url"] as? JsonPrimitive ?: return@runCatching false
    val mandatory = root["mandatory"] as? JsonPrimitive ?: return@runCatching false
    // versionCode must be a positive JSON number and mandatory a JSON boolean, not quoted strings;
    // e.g. "1.2.3-beta.1" and "/uploads/app/app-1.2.3.apk" pass.
    !versionCode.isString && versionCode.intOrNull?.let { it > 0 } == true &&
        versionName.isString && versionName.content.length <= 64 &&
        versionName.content.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9.-]+)?")) &&
        downloadUrl.isString && downloadUrl.content.matches(
            Regex("/uploads/app/[A-Za-z0-9][A-Za-z0-9._-]*\\.apk"),
        ) &&
        !mandatory.isString && mandatory.booleanOrNull != null
}.getOrDefault(false)

/**
 * Counts as a rejection only for a JSON body whose numeric statusCode equals the HTTP code and
 * whose message is a string.
 */
internal fun validAuthRejection133(response: Response): Boolean = runCatching {
    // Only the subtype is checked, so "application/problem+json" (subtype "problem+json") is
    // rejected.
    if (response.body.contentType()?.subtype != "json") return@runCatching false
    // peekBody reads at most 4096 bytes and leaves the response body unconsumed for the caller.
    val root = Json.parseToJsonElement(response.peekBody(4096).string()).jsonObject
    val status = root["statusCode"] as? JsonPrimitive ?: return@runCatching false
    if (status.isString || status.intOrNull != response.code) return@runCatching false
    (root["message"] as? JsonPrimitive)?.isString == true
}.getOrDefault(false)
