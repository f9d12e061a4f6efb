/*
 * Builds a TurnTcpBridge133 only when origin routing is enabled, trustedTurnRelayOrigin133 accepts
 * the current origin, a peer ICE server has a username, a credential and a turn: or turns: URL,
 * and an access token exists. The bridge's checks are bound to the session epoch read here, so
 * snapshots from a later session come back null.
 */
package ru.garsario.garsario.core.calls.engine

import java.io.IOException
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.OkHttpClient
import ru.garsario.garsario.core.api.TokenRefresher
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.net.OriginRouting133

@Singleton
class TurnTcpBridgeFactory133 @Inject internal constructor(
    @param:Named("bare") private val bare: OkHttpClient,
    private val tokens: TokenStorage,
    private val origins: OriginRouting133,
    private val refresher: TokenRefresher,
) {
    /** Non-null only when origin routing is enabled with a trusted relay origin, the peer offers a credentialed TURN server, and a session is signed in. */
    internal fun forPeer(servers: List<IceServerSpec>): TurnTcpBridge133? {
        if (!origins.isEnabled()) return null
        val origin = trustedTurnRelayOrigin133(origins.currentSnapshot().origin) ?: return null
        val turn = servers.firstOrNull {
            !it.username.isNullOrBlank() && !it.credential.isNullOrBlank() &&
                it.urls.any { u -> u.startsWith("turn:") || u.startsWith("turns:") }
        } ?: return null
        // Reading the token and the epoch under the tokens lock ties both to one session. A blank
        // token returns null from inside the lock.
        val epoch = synchronized(tokens) {
            if (tokens.accessToken().isNullOrBlank()) return null
            tokens.sessionEpoch
        }
        return try {
            TurnTcpBridge133(bare, origin, turn, { tokens.sessionEpoch == epoch }, {
                val s = tokens.snapshot()
                if (s.epoch == epoch) s else null
            }, refresher::refreshAfter401)
        } catch (e: IOException) {
            null
        }
    }
}
