package ru.garsario.garsario.feature.chats.ui.media.cache

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.storage.MediaNetwork090
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus

/**
 * The authenticated user together with the current token epoch, or null when
 * no user is signed in or no access token is present.
 */
internal fun captureMediaOwner090(
    tokens: TokenStorage,
    auth: AuthRepository,
): AutoMediaOwner090? = synchronized(tokens) {
    // The id, status and epoch are read inside one lock on tokens, so they are captured together.
    val state = auth.state.value
    // A missing or blank user id yields no owner, even when authenticated.
    val id = state.user?.id?.takeUnless(String::isBlank) ?: return@synchronized null
    val snapshot = tokens.snapshot()
    if (state.status == AuthStatus.Authenticated && snapshot.access != null) {
        AutoMediaOwner090(id, snapshot.epoch)
    } else {
        null
    }
}

/**
 * Returns the normalized URL when [raw] points under `/uploads/` on exactly
 * the scheme, host and port of [origin], otherwise null.
 */
fun trustedMediaUrl090(
    raw: String,
    origin: HttpUrl = "https://media.example".toHttpUrl(),
): String? {
    val url = if (raw.startsWith("/uploads/")) origin.resolve(raw) else raw.toHttpUrlOrNull()
    // Rejects other origins, embedded credentials, fragments, paths outside /uploads/, and
    // segments that could climb out of it.
    if (url == null ||
        url.scheme != origin.scheme ||
        url.host != origin.host ||
        url.port != origin.port ||
        url.username.isNotEmpty() ||
        url.password.isNotEmpty() ||
        url.fragment != null ||
        !url.encodedPath.startsWith("/uploads/") ||
        url.pathSegments.any { it == ".." || '\\' in it || '/' in it }
    ) return null
    return url.toString()
}

/** A VPN without Wi-Fi or cellular transport underneath stays unclassified. */
fun classifyMediaNetwork090(active: MediaLink090, vpn: Boolean): MediaNetwork090? {
    if (vpn && !active.wifi && !active.cellular) return null
    // Order matters: roaming wins over metered, and metered Wi-Fi counts as Mobile.
    return when {
        active.roaming -> MediaNetwork090.Roaming
        active.metered || active.cellular -> MediaNetwork090.Mobile
        active.wifi -> MediaNetwork090.Wifi
        else -> null
    }
}

/**
 * A missing service, no active network, no internet capability or any RuntimeException all yield
 * null.
 */
internal fun currentMediaNetwork090(context: Context): MediaNetwork090? = try {
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: throw IllegalStateException("no connectivity service")
    val network = manager.activeNetwork
    val capabilities = network?.let(manager::getNetworkCapabilities)
    if (capabilities == null ||
        !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    ) null else classifyMediaNetwork090(
        currentMediaNetwork090Link(capabilities),
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
    )
} catch (e: RuntimeException) {
    null
}

/**
 * Roaming and metered are the negations of the NOT_ROAMING and NOT_METERED capabilities.
 */
private fun currentMediaNetwork090Link(capabilities: NetworkCapabilities): MediaLink090 =
    MediaLink090(
        wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
        cellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
        roaming = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING),
        metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
    )

/** Emits once on start and again on every change of the default network. */
internal fun mediaNetworkChanges090(context: Context): Flow<Unit> = callbackFlow {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { trySend(Unit) }
        override fun onLost(network: Network) { trySend(Unit) }
        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) {
            trySend(Unit)
        }
    }
    var registered = false
    try {
        manager?.registerDefaultNetworkCallback(callback)
        // True only when a manager exists and registration did not throw, so awaitClose
        // unregisters only what was registered.
        registered = manager != null
    } catch (e: RuntimeException) {
        // Without a callback only the initial signal is emitted.
    }
    // Sent after registration so collectors read the network once even without callbacks.
    trySend(Unit)
    awaitClose {
        if (registered && manager != null) {
            try {
                manager.unregisterNetworkCallback(callback)
            } catch (e: RuntimeException) {
                // Already unregistered or the service is gone.
            }
        }
    }
}
