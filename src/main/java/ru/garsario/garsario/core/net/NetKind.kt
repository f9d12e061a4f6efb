/*
 * Coarse kind of network that capabilities reduce to; None means no Internet is reported.
 */
package ru.garsario.garsario.core.net

enum class NetKind {
    None,
    Wifi,
    Mobile,
    Vpn,
    Other,
}
