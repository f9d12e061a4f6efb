/*
 * Fetches an oEmbed preview for a video id over an OkHttp client rebuilt without cookies and
 * without following redirects. The call runs on the IO dispatcher and returns null on a non-2xx
 * response or when the JSON has no title.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** The client for YouTube's public hosts: no cookies, and no redirects past the checked URL. */
internal fun publicYouTubeHttpClient113(client: OkHttpClient): OkHttpClient =
    client.newBuilder().cookieJar(CookieJar.NO_COOKIES).followRedirects(false).followSslRedirects(false).build()

/** Fetches a video's title, channel and thumbnail from YouTube's oEmbed endpoint; null when it has none. */
internal class YouTubePreviewHttp113(bare: OkHttpClient) {
    // Built once per instance. newBuilder shares the bare client's connection pool and dispatcher,
    // but the changed settings apply only to this copy.
    private val http = publicYouTubeHttpClient113(bare)

    suspend fun fetch(videoId: String): YouTubePreview113? = withContext(Dispatchers.IO) {
        // addQueryParameter percent-encodes the watch URL, so for the id abc the request carries
        // url=https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3Dabc&format=json.
        val url = "https://www.youtube.com/oembed".toHttpUrl().newBuilder()
            .addQueryParameter("url", "https://www.youtube.com/watch?v=$videoId")
            .addQueryParameter("format", "json")
            .build()
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return@use null
            // Malformed JSON or a body that is not an object throws and reaches the caller, unlike
            // the null returns.
            val json = Json.parseToJsonElement(response.body.string()).jsonObject
            val title = json["title"]?.jsonPrimitive?.contentOrNull ?: return@use null
            YouTubePreview113(
                title = title,
                author = json["author_name"]?.jsonPrimitive?.contentOrNull,
                thumbnailUrl = json["thumbnail_url"]?.jsonPrimitive?.contentOrNull,
            )
        }
    }
}
