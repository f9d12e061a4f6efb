/*
 * Reduces Android network capabilities to a NetKind in two steps. First the Internet flag and
 * transport ids become a list of ConnectivityResult classes, then netKindOf picks one kind from
 * that list by precedence. toNetKind only probes the transports in KNOWN_TRANSPORTS, so any other
 * transport counts as none known.
 */
package ru.garsario.garsario.core.net

import android.net.NetworkCapabilities
import android.os.Build

/** Transports looked up when classifying a set of capabilities. */
private val KNOWN_TRANSPORTS: List<Int> = buildList {
    add(NetworkCapabilities.TRANSPORT_WIFI)
    // The Wi-Fi Aware constant is only probed on API 26 and above.
    if (Build.VERSION.SDK_INT >= 26) add(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
    add(NetworkCapabilities.TRANSPORT_ETHERNET)
    add(NetworkCapabilities.TRANSPORT_VPN)
    add(NetworkCapabilities.TRANSPORT_CELLULAR)
    add(NetworkCapabilities.TRANSPORT_BLUETOOTH)
}

/** Raw transport ids plus Internet capability -> common classes; no known transport becomes Other. */
fun connectivityResultsOf(hasInternet: Boolean, transports: Set<Int>): List<ConnectivityResult> {
    if (!hasInternet) return listOf(ConnectivityResult.None)
    val out = ArrayList<ConnectivityResult>()
    if (NetworkCapabilities.TRANSPORT_WIFI in transports ||
        NetworkCapabilities.TRANSPORT_WIFI_AWARE in transports
    ) out.add(ConnectivityResult.Wifi)
    if (NetworkCapabilities.TRANSPORT_ETHERNET in transports) out.add(ConnectivityResult.Ethernet)
    if (NetworkCapabilities.TRANSPORT_VPN in transports) out.add(ConnectivityResult.Vpn)
    if (NetworkCapabilities.TRANSPORT_CELLULAR in transports) out.add(ConnectivityResult.Mobile)
    if (NetworkCapabilities.TRANSPORT_BLUETOOTH in transports) {
        out.add(ConnectivityResult.Bluetooth)
    }
    // An Internet-capable network with no known transport still yields Other, so the result is
    // never empty: transports {} gives [Other].
    if (out.isEmpty()) out.add(ConnectivityResult.Other)
    return out
}

/** Precedence: VPN, then Wi-Fi, then mobile; any other non-None result is Other. */
fun netKindOf(results: Collection<ConnectivityResult>): NetKind = when {
    // Precedence example: transports {WIFI, VPN} give [Wifi, Vpn], and Vpn wins. Ethernet alone
    // gives Other, as does Bluetooth through the else branch.
    ConnectivityResult.Vpn in results -> NetKind.Vpn
    ConnectivityResult.Wifi in results -> NetKind.Wifi
    ConnectivityResult.Mobile in results -> NetKind.Mobile
    ConnectivityResult.Ethernet in results -> NetKind.Other
    results.isEmpty() || results.all { it == ConnectivityResult.None } -> NetKind.None
    else -> NetKind.Other
}

fun netKindOf(hasInternet: Boolean, transports: Set<Int>): NetKind =
    netKindOf(connectivityResultsOf(hasInternet, transports))

fun NetworkCapabilities?.toNetKind(): NetKind {
    // Null capabilities mean no Internet, which maps through [None] to NetKind.None.
    if (this == null) return netKindOf(hasInternet = false, transports = emptySet())
    val present = KNOWN_TRANSPORTS.filterTo(HashSet()) { hasTransport(it) }
    return netKindOf(hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET), present)
}
