package ru.garsario.garsario.core.config

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object AppConfig {
    const val API_BASE_URL = "https://backend.example"
    const val API_PREFIX = "$API_BASE_URL/api"
    const val SOCKET_URL = API_BASE_URL

    /**
     * The one setting that points the app at a server of this machine: with
     * `-Dxion.server=http://127.0.0.1:<port>` every request for a placeholder host (`*.example`)
     * goes there instead, scheme and port included. Unset, the hosts stay as written.
     */
    const val SERVER_PROPERTY = "xion.server"

    fun serverUrl(url: HttpUrl): HttpUrl {
        val server = System.getProperty(SERVER_PROPERTY)?.toHttpUrlOrNull() ?: return url
        if (!url.host.endsWith(".example")) return url
        return url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()
    }

    fun mediaUrl(path: String?): String? {
        // Null or empty paths give null; other values not starting with "http" are joined to
        // API_BASE_URL, so "/a.png" becomes API_BASE_URL + "/a.png".
        if (path.isNullOrEmpty()) return null
        return if (path.startsWith("http")) path else "$API_BASE_URL$path"
    }
}
