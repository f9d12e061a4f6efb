package ru.garsario.garsario.core.api

import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Answers a 401 on an authorized request: refreshes the pair once through [TokenRefresher] and
 * repeats the request with the new access token. A request sent without the app's authorization
 * (no [TokenSnapshot] tag) or already repeated once is not retried.
 */
@Singleton
class TokenAuthenticator @Inject constructor(
    private val refresher: TokenRefresher,
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        if (response.priorResponse != null) return null
        val sent = response.request.tag(TokenSnapshot::class.java) ?: return null
        val fresh = refresher.refreshAfter401(sent) ?: return null
        val access = fresh.access ?: return null
        return response.request.newBuilder()
            .header("Authorization", "Bearer $access")
            .tag(TokenSnapshot::class.java, fresh)
            .build()
    }
}
