package ru.garsario.garsario.core.api

import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Reacts to an enforcement 401 (account deleted) / 403 (account blocked) on an authorized
 * request: clears the rejected session and reports the account end. The server message is
 * read from a peeked copy of the body, so the response handed downstream is untouched.
 */
@Singleton
class AccountBlockInterceptor @Inject constructor(
    private val tokens: TokenStorage,
    private val session: SessionEvents,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (response.code == 401 || response.code == 403) {
            // Only a request that was actually sent with a bearer to the same origin counts.
            val sent = response.request
            // response.request is the last request actually sent, which can differ from the
            // original after redirects or an authentication retry.
            if (sent.header("Authorization") != null &&
                sent.url.host == request.url.host &&
                sent.url.port == request.url.port &&
                sent.url.scheme == request.url.scheme
            ) {
                val body = response.peekErrorBody()
                // A 401/403 the rules don't recognise is returned as is, with no session change.
                val end = AccountBlockRules.classify(response.code, body) ?: return response
                // Clear only the token snapshot the rejected request carried.
                val carried = sent.tag(TokenSnapshot::class.java) ?: return response
                val cleared = tokens.clearRejected(carried) ?: return response
                session.notifyAccountEnded(end, body?.let(ApiErrors::serverMessage), cleared, carried)
            }
        }
        return response
    }
}
