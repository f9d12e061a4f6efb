package ru.garsario.garsario.core.update

/**
 * Distribution behaviour per release channel.
 *
 * - [SITE]: the in-app installer runs, the VPN hint is shown, the battery prompt is asked
 *   every time and requested directly.
 * - [PLAY]: no in-app install path, store updates are delegated to the store, the battery
 *   prompt is asked at most once per week after an explanation, and the VPN hint is off.
 */
data class DistributionPolicy(
    /** Channel name: "site" | "play". */
    val channel: String,
    /** The in-app APK install path is reachable in this build. */
    val selfUpdate: Boolean,
    /** The VPN hint is shown. */
    val vpnHint: Boolean,
    /** The store handles updates. */
    val storeUpdates: Boolean,
    /** Min gap between battery-optimization prompts; 0 = every time. */
    val batteryPromptGapMs: Long,
    /** The battery-optimization prompt is preceded by an explanation. */
    val batteryExplain: Boolean,
    /** The battery gate requests the optimization exemption directly. */
    val batteryDirectRequest: Boolean,
) {
    /**
     * Max frequency = once per [batteryPromptGapMs]; a zero gap or "never asked" is always due.
     */
    fun batteryPromptDue(lastAskedAt: Long, now: Long): Boolean =
        batteryPromptGapMs <= 0L || lastAskedAt <= 0L || now - lastAskedAt >= batteryPromptGapMs

    companion object {
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the trailing 1000L makes the product a Long.
         */
        const val WEEK_MS: Long = 7 * 24 * 60 * 60 * 1000L

        /**
         * A zero gap makes batteryPromptDue return true on every call, whatever lastAskedAt is.
         */
        val SITE = DistributionPolicy(
            channel = "site",
            selfUpdate = true,
            vpnHint = true,
            storeUpdates = false,
            batteryPromptGapMs = 0L,
            batteryExplain = false,
            batteryDirectRequest = true,
        )

        /**
         * With a one-week gap, a prompt asked at t is due again from t + 604,800,000 ms.
         */
        val PLAY = DistributionPolicy(
            channel = "play",
            selfUpdate = false,
            vpnHint = false,
            storeUpdates = true,
            batteryPromptGapMs = WEEK_MS,
            batteryExplain = true,
            batteryDirectRequest = false,
        )

        /**
         * Only the self-update flag picks the channel: true gives SITE, false gives PLAY.
         */
        fun of(selfUpdate: Boolean): DistributionPolicy = if (selfUpdate) SITE else PLAY

        /**
         * This always resolves to SITE, because it passes true to of.
         */
        val current: DistributionPolicy
            get() = of(true)
    }
}
