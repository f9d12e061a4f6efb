/*
 * Holds one auto-download policy per network type and decides whether a media item may download
 * automatically. By default wifi allows up to 10 MiB, mobile 5 MiB, and roaming is off. policy and
 * withPolicy map a network to its field.
 */
package ru.garsario.garsario.core.storage

data class MediaAutoDownloadSettings090(
    val wifi: NetworkPolicy090 = NetworkPolicy090(maxBytes = 10 * MIB090),
    val mobile: NetworkPolicy090 = NetworkPolicy090(),
    val roaming: NetworkPolicy090 = NetworkPolicy090(enabled = false),
) {
    fun policy(network: MediaNetwork090): NetworkPolicy090 = when (network) {
        MediaNetwork090.Wifi -> wifi
        MediaNetwork090.Mobile -> mobile
        MediaNetwork090.Roaming -> roaming
    }

    fun withPolicy(network: MediaNetwork090, value: NetworkPolicy090): MediaAutoDownloadSettings090 =
        when (network) {
            MediaNetwork090.Wifi -> copy(wifi = value)
            MediaNetwork090.Mobile -> copy(mobile = value)
            MediaNetwork090.Roaming -> copy(roaming = value)
        }

    fun eligible(
        network: MediaNetwork090?,
        kind: MediaKind090,
        declaredBytes: Long?,
    ): Boolean {
        // An unknown network, an unknown size or a non-positive size never qualifies. With the
        // defaults, a 3 MiB photo on mobile passes, while a 6 MiB photo exceeds the 5 MiB cap.
        if (network == null || declaredBytes == null || declaredBytes <= 0L) return false
        val policy = policy(network)
        return policy.enabled &&
            policy.kindAllowed(kind) &&
            policy.maxBytes in MEDIA_BYTE_LIMITS090 &&
            declaredBytes <= policy.maxBytes
    }

}
