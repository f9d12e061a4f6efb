package ru.garsario.garsario.core.api

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Session ends found by the network layer (interceptors, the refresher), handed to whoever owns
 * the signed-in state. Notifications never block the OkHttp thread that reports them.
 */
@Singleton
class SessionEvents @Inject constructor() {
    private val _accountEnded = MutableSharedFlow<AccountEnded>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val accountEnded: SharedFlow<AccountEnded> = _accountEnded.asSharedFlow()

    /** The snapshot left after the refused session was cleared. */
    private val _expired = MutableSharedFlow<TokenSnapshot>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val expired: SharedFlow<TokenSnapshot> = _expired.asSharedFlow()

    /** (snapshot the refresh replaced, snapshot now stored). */
    private val _refreshConfirmed077 = MutableSharedFlow<Pair<TokenSnapshot, TokenSnapshot>>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val refreshConfirmed077: SharedFlow<Pair<TokenSnapshot, TokenSnapshot>> = _refreshConfirmed077.asSharedFlow()

    fun notifyAccountEnded(reason: SessionEnd, serverMessage: String?, cleared: TokenSnapshot?, retired: TokenSnapshot?) {
        _accountEnded.tryEmit(AccountEnded(reason, serverMessage, cleared, retired))
    }

    fun notifyExpired(cleared: TokenSnapshot) {
        _expired.tryEmit(cleared)
    }

    fun notifyRefreshConfirmed077(previous: TokenSnapshot, current: TokenSnapshot) {
        _refreshConfirmed077.tryEmit(previous to current)
    }
}
