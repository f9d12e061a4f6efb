/*
 * Reads the device's default network from ConnectivityManager as NetworkSnapshot111 values, either
 * once through current or as a flow through changes. changes emits the current state first, then
 * follows the default-network callback. It tracks the active network so that events about any
 * other network are ignored, and it drops repeated values. snapshot turns capabilities into the
 * validated and captive-portal flags.
 */
package ru.garsario.garsario.core.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

@Singleton
class InternetWatch111 @Inject constructor(@ApplicationContext private val context: Context) {

    private val manager: ConnectivityManager?
        get() = context.getSystemService(ConnectivityManager::class.java)

    fun current(): NetworkSnapshot111 =
        try {
            // No manager gives the default snapshot, no active network gives an absent one, and
            // any exception falls back to the default.
            val cm = manager ?: return NetworkSnapshot111()
            cm.activeNetwork?.let { net -> snapshot(net, cm.getNetworkCapabilities(net)) }
                ?: NetworkSnapshot111(pathId = null, present = false)
        } catch (e: Exception) { NetworkSnapshot111() }

    fun changes(): Flow<NetworkSnapshot111> = callbackFlow {
        val cm = manager
        var active: Network? = null
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                active = network
                // Only path and presence are known here; capabilities follow through
                // onCapabilitiesChanged.
                trySend(NetworkSnapshot111(network.toString(), true))
            }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                if (active == network) trySend(snapshot(network, caps))
            }
            override fun onLost(network: Network) {
                if (active == network) {
                    active = null
                    trySend(NetworkSnapshot111(null, false))
                }
            }
        }
        trySend(current())
        var registered = false
        // registered is true only when a manager existed and registration did not throw, so
        // awaitClose never unregisters a callback it never added.
        try { cm?.registerDefaultNetworkCallback(callback); registered = cm != null } catch (e: Exception) {}
        awaitClose {
            if (registered && cm != null) try { cm.unregisterNetworkCallback(callback) } catch (e: Exception) {}
        }
    }.distinctUntilChanged()

    fun snapshot(network: Network, caps: NetworkCapabilities?): NetworkSnapshot111 {
        // Without capabilities the network is reported present, with the remaining fields at their
        // defaults.
        if (caps == null) return NetworkSnapshot111(network.toString(), true)
        return NetworkSnapshot111(
            pathId = network.toString(),
            present = true,
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
        )
    }
}
