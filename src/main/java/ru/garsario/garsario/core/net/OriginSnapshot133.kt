/*
 * Wraps an https origin that must be on port 443 with the root path and no credentials, query or
 * fragment, and builds a wss URL for an absolute path with no query or fragment.
 */
package ru.garsario.garsario.core.net

import okhttp3.HttpUrl

data class OriginSnapshot133(val origin: HttpUrl, val generation: Long) {
    init {
        require(
            origin.isHttps && origin.port == 443 && origin.encodedPath == "/" &&
                origin.username.isEmpty() && origin.password.isEmpty() && origin.query == null &&
                origin.fragment == null,
        )
    }

    fun websocketUrl(path: String): String {
        require(path.startsWith('/') && !path.startsWith("//") && '?' !in path && '#' !in path)
        return origin.newBuilder().encodedPath(path).build().toString().replaceFirst("https:", "wss:")
    }
}
