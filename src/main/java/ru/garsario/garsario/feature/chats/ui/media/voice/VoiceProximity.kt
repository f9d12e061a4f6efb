package ru.garsario.garsario.feature.chats.ui.media.voice

/**
 * Earpiece routing policy driven by the proximity sensor. It carries no
 * synchronization; `transitioning` only guards against nested re-entry.
 */
class VoiceProximity(private val port: Port) {
    interface Port {
        /** Capture one audio-route attempt for this session, or refuse it. */
        fun beginRoute(): Boolean

        /** Apply and verify the route; false means it failed. */
        fun route(near: Boolean): Boolean

        fun listen(onNear: (Boolean) -> Unit): Boolean

        fun unlisten()

        fun screenOff(off: Boolean)

        fun endRoute(restore: Boolean)
    }

    private var active = false
    private var near = false
    /**
     * Each new session and each release bumps generation. Sensor callbacks captured with an older
     * value are then ignored.
     */
    private var generation = 0L
    private var transitioning = false

    fun update(
        actualPlaying: Boolean,
        callActive: Boolean,
        handset: Boolean,
    ) {
        // Calls made during a transition are dropped, not queued. The next update re-evaluates.
        if (transitioning) return
        if (!actualPlaying || callActive || !handset) {
            // While a call is active, release does not ask for the earlier route to be restored.
            release(restore = !callActive)
            return
        }
        if (active) return
        // Block nested calls while the route is being set up.
        transitioning = true
        try {
            // If beginRoute refuses, the state stays inactive and a later update tries again.
            if (!port.beginRoute()) return
            // active is set before routing so the failure path's release has something to undo.
            active = true
            near = false
            val session = ++generation
            if (!port.route(false) || !port.listen { proximate ->
                    if (active && generation == session && near != proximate) {
                        // Only commit the screen-off state after the route
                        // for that state has succeeded.
                        if (port.route(proximate)) {
                            near = proximate
                            port.screenOff(proximate)
                        } else {
                            release(restore = true)
                        }
                    }
                }) {
                release(restore = true)
            }
        } finally {
            transitioning = false
        }
    }

    fun release(restore: Boolean = true) {
        if (!active) return
        active = false
        // This invalidates callbacks from the session that just ended.
        generation++
        val alreadyTransitioning = transitioning
        transitioning = true
        try {
            // Every cleanup step runs in order even if an earlier one throws.
            try {
                port.unlisten()
            } finally {
                try {
                    port.screenOff(false)
                } finally {
                    port.endRoute(restore)
                }
            }
        } finally {
            // The previous flag is restored so that a release nested inside update keeps update's
            // guard until update's own finally clears it.
            transitioning = alreadyTransitioning
        }
    }
}
