package ru.garsario.garsario.core.calls.engine

/** Audio routing for the comm-mode call session: speaker, earpiece, wired, Bluetooth. */
interface CallAudioControl {

    /** Take the call's audio routing and audio focus. */
    fun startCommMode(listener: Listener)

    /** Put the device back into media mode and drop audio focus. */
    fun stopCommMode()

    /** Route call audio out the loudspeaker ([true]) or the receiver ([false]). */
    fun setSpeaker(on: Boolean)

    /** Currently offered output routes. */
    fun devices(): List<CallAudioDevice>

    /** Route output to one of [devices] ids. */
    fun select(id: String): Boolean

    /** Whether a Bluetooth audio output is currently reported by Android. */
    fun hasBluetoothOutput(): Boolean

    /** Attempt to prefer a connected Bluetooth output without showing a picker. */
    fun preferBluetooth()

    /** Disable hands-free output and route through the receiver when possible. */
    fun routeReceiver()

    /**
     * Receives events for the session begun by startCommMode. After onDevicesChanged, a fresh
     * devices() call may return a different list.
     */
    interface Listener {
        /** Loss of the call-audio focus. */
        fun onFocusLost()

        /** Focus returned. */
        fun onFocusGained()

        /** Available output devices changed. */
        fun onDevicesChanged()
    }
}
