package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.Flow

import ru.garsario.garsario.core.net.NetKind

/**
 * current() gives a snapshot; changes() follows later switches.
 */
interface CallNetSource {
    /** Current network class. */
    fun current(): NetKind

    /** Network class changes. */
    fun changes(): Flow<NetKind>
}
