/*
 * Runs one global search page for the owner captured when the search began. The request is sent
 * only if that owner is still current and has an access token. The result is dropped, as a
 * cancellation rather than a decode error, if the owner changed meanwhile.
 */
package ru.garsario.garsario.ui.search

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage

internal suspend fun searchGlobal093Captured(
    tokens: TokenStorage,
    capturedOwner: String,
    currentOwner: () -> String?,
    query: String?,
    category: GlobalSearch093Category?,
    cursor: String?,
    request: suspend (
        query: String?,
        category: String?,
        cursor: String?,
        limit: Int,
        epoch: RequestSessionEpoch,
    ) -> JsonObject,
): GlobalSearch093Page {
    val epoch: RequestSessionEpoch
    // Locking tokens makes the owner check, token check and epoch read one step against other code
    // that locks the same object.
    synchronized(tokens) {
        if (currentOwner() != capturedOwner || tokens.accessToken() == null) {
            throw CancellationException("stale_search093_owner")
        }
        epoch = RequestSessionEpoch(tokens.sessionEpoch)
    }
    // Pages are always requested 30 at a time.
    val body = request(query, category?.key, cursor, 30, epoch)
    // Discard the response if the owner changed while the request was in flight.
    if (currentOwner() != capturedOwner) {
        throw CancellationException("stale_search093_owner")
    }
    return decodeGlobalSearch093(body, query, category)
}
