/*
 * Adapts Android's ConnectivityManager to NetPlatform. activeKind reads the capabilities of the
 * current active network, and watch registers a callback on the system default network that
 * forwards kinds and losses to a listener until the returned handle is closed. Both throw
 * IllegalStateException when the service is unavailable.
 */
package ru.garsario.garsario.core.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class AndroidNetPlatform(private val context: Context) : NetPlatform {
    /**
     * getSystemService may return null; the lookup runs once and its result, null included, is
     * reused.
     */
    private val connectivity: ConnectivityManager? by lazy {
        context.getSystemService(ConnectivityManager::class.java)
    }

    private fun manager(): ConnectivityManager =
        connectivity ?: throw IllegalStateException("ConnectivityManager недоступен")

    override fun activeKind(): NetKind {
        val manager = manager()
        return manager.getNetworkCapabilities(manager.activeNetwork).toNetKind()
    }

    override fun watch(listener: NetPlatform.Listener): AutoCloseable {
        val manager = manager()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Capabilities are read through the manager here, so a failed read is reported as
                // Other instead of escaping the callback.
                val kind = kindOrOther { manager.getNetworkCapabilities(network).toNetKind() }
                listener.onKind(kind)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                listener.onKind(kindOrOther { networkCapabilities.toNetKind() })
            }

            override fun onLost(network: Network) {
                listener.onLost()
            }
        }
        manager.registerDefaultNetworkCallback(callback)
        // Closing unregisters the callback; any exception, such as from a second close, is
        // swallowed.
        return AutoCloseable {
            try {
                manager.unregisterNetworkCallback(callback)
            } catch (_: Exception) {
            }
        }
    }

    private fun kindOrOther(read: () -> NetKind): NetKind =
        try {
            read()
        } catch (_: Exception) {
            NetKind.Other
        }
}
