/*
 * Forwards each network kind collected from a flow to the engine's change handler, one value at a
 * time.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.core.net.NetKind

internal class NetKindCollector(
    private val engine: GroupCallEngine,
) : FlowCollector<NetKind> {
    override suspend fun emit(value: NetKind) {
        engine.onNetKindChanged(value)
    }
}
