/*
 * Keeps the service state's vpn flag in step with the network kind: true only for NetKind.Vpn,
 * false otherwise.
 */
package ru.garsario.garsario.core.update

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ru.garsario.garsario.core.net.NetKind

class NetKindCollector(private val service: UpdateService) : FlowCollector<NetKind> {
    override suspend fun emit(kind: NetKind) {
        val vpn = kind == NetKind.Vpn
        // update retries copy atomically, so concurrent changes to other fields are kept.
        service._state.update { it.copy(vpn = vpn) }
    }
}
