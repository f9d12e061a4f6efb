/*
 * Transport kinds a connection can be classed as, including None and Other.
 */
package ru.garsario.garsario.core.net

enum class ConnectivityResult {
    Bluetooth,
    Wifi,
    Ethernet,
    Mobile,
    None,
    Vpn,
    Other,
}
