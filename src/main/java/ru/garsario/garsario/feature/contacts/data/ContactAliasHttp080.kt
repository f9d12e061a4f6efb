/*
 * Sends alias requests over OkHttp on the IO dispatcher to paths under a validated /api/ base.
 * Each call needs a non-blank access token and an allowed method shape. It returns the status with
 * a parsed JSON object only for 200 or 201.
 */
package ru.garsario.garsario.feature.contacts.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.net.OriginRouting133

class ContactAliasHttp080(apiPrefix: String) : ContactAliasTransport080 {
    private val base = apiPrefix.trimEnd('/').plus("/").toHttpUrl()

    init {
        require(
            base.username.isEmpty() && base.password.isEmpty() &&
                base.query == null && base.fragment == null
        )
        // Plain HTTP is accepted only for loopback hosts.
        require(
            base.isHttps || base.host == "127.0.0.1" || base.host == "localhost" ||
                base.host == "::1"
        )
        require(base.encodedPath == "/api/")
    }

    /**
     * Redirects and retries are off, so a 3xx or dropped connection surfaces directly, within a 10
     * second call limit.
     */
    private val client = OriginRouting133.shared.install(
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(10L, TimeUnit.SECONDS),
    ).build()

    override suspend fun request(
        session: ContactAliasSession080,
        method: String,
        source: Boolean,
        body: JsonObject?,
    ): ContactAliasReply080 = withContext(Dispatchers.IO) {
        // Without a usable token, the method returns status 0 and sends no request.
        val auth = session.credentials.access?.takeIf { it.isNotBlank() }
            ?: return@withContext ContactAliasReply080(0, null)
        // GET carries no body, PUT sends to the base path, and POST sends to "/source"; any other
        // combination throws.
        val validMethod = (method == "GET" && body == null) ||
            (method == "PUT" && !source && body != null) ||
            (method == "POST" && source && body != null)
        require(validMethod)
        val url = base.resolve("users/me/contact-aliases" + if (source) "/source" else "")!!
        val payload = body?.let {
            it.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        }
        val request = Request.Builder()
            .url(url)
            .method(method, payload)
            .header("Authorization", "Bearer $auth")
            .header("Cache-Control", "no-store")
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code != 200 && response.code != 201) {
                return@withContext ContactAliasReply080(response.code, null)
            }
            val bodySource = response.body!!.source()
            // Buffering one byte past 8 MiB shows whether the body is larger, without reading an
            // unbounded stream.
            bodySource.request(8_388_609L)
            if (bodySource.buffer.size > 8_388_608L) {
                return@withContext ContactAliasReply080(0, null)
            }
            ContactAliasReply080(
                response.code,
                xionJson.parseToJsonElement(bodySource.readUtf8()) as? JsonObject,
            )
        }
    }
}
