/*
 * Gives call code the network kind, both its changes and its current value, by passing each call
 * straight to the injected NetWatch without caching anything.
 */
package ru.garsario.garsario.core.calls.engine

import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import ru.garsario.garsario.core.net.NetKind
import ru.garsario.garsario.core.net.NetWatch

/**
 * Адаптер [CallNetSource] поверх [NetWatch].
 */
class NetWatchCallNet @Inject constructor(
    private val watch: NetWatch,
) : CallNetSource {
    override fun changes(): Flow<NetKind> = watch.changes()

    override fun current(): NetKind = watch.current()
}
