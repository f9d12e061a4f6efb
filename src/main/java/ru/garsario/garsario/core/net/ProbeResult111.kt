/*
 * A plain three-valued result with no behaviour: reachable, service unavailable, unreachable.
 */
package ru.garsario.garsario.core.net

enum class ProbeResult111 {
    Reachable,
    ServiceUnavailable,
    Unreachable,
}
