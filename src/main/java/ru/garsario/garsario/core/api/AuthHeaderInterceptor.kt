package ru.garsario.garsario.core.api

import java.io.IOException
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds `Authorization: Bearer <access>` from the current token snapshot and tags the sent request
 * with that [TokenSnapshot], which [AccountBlockInterceptor] and [TokenAuthenticator] read back.
 * A request marked with [NO_AUTH_HEADER_NAME] goes without authorization (the marker is removed);
 * one that already carries its own Authorization header is left as it is. A request tagged with a
 * [RequestSessionEpoch] of another session is not sent at all.
 */
class AuthHeaderInterceptor @Inject constructor(private val tokens: TokenStorage) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header(NO_AUTH_HEADER_NAME) != null) {
            return chain.proceed(request.newBuilder().removeHeader(NO_AUTH_HEADER_NAME).build())
        }
        // Snapshot and epoch check under the storage lock, so they describe one session.
        val snapshot = tokens.snapshot()
        val expected = request.tag(RequestSessionEpoch::class.java)
        if (expected != null && expected.value != snapshot.epoch) {
            throw IOException("stale_request_session")
        }
        if (request.header("Authorization") != null) return chain.proceed(request)
        val access = snapshot.access ?: return chain.proceed(request)
        return chain.proceed(
            request.newBuilder()
                .header("Authorization", "Bearer $access")
                .tag(TokenSnapshot::class.java, snapshot)
                .build(),
        )
    }
}
