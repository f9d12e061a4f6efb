package ru.garsario.garsario.core.calls.engine

import okhttp3.HttpUrl

/**
 * Null unless the origin is https on port 443 at the fixed host with root path and no credentials,
 * query or fragment.
 */
internal fun trustedTurnRelayOrigin133(origin: HttpUrl?): HttpUrl? =
    origin?.takeIf {
        it.scheme == "https" &&
            it.host == "relay.example" &&
            it.port == 443 &&
            it.username.isEmpty() &&
            it.password.isEmpty() &&
            it.encodedPath == "/" &&
            it.query == null &&
            it.fragment == null
    }
